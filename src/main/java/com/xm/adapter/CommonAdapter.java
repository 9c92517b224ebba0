/*
 * Binds a list of items to list rows and leaves the filling of each row to the subclass's convert;
 * it also keeps a separate list of selected items. getView gets a ViewHolder, either inflated or
 * recovered from the recycled row, and passes it with the item to convert. An exception there is
 * logged and shown as a toast instead of reaching the list. setData refills the backing list and
 * sorts it with the adapter's own compare. select and removeSelect report actual changes to the
 * listener with the item's index in the data.
 */
package com.xm.adapter;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

public abstract class CommonAdapter<T> extends BaseAdapter implements Comparator<T> {
    static final String TAG= "CommonAdapter";
    protected List<T> mData;
    protected Context mContext;
    int itemLayoutId;

    /**
     * When true, getView ignores the recycled row and inflates a new one on every call.
     */
    boolean createConvertView=false;
    protected OnSelectedChangeListener onSelectedChangeListener;
    /**
     * Kept in the order items were selected, so getSelected() and getSelectIndex read the earliest
     * selection.
     */
    protected List<T> mSelected=new ArrayList<>();

    public CommonAdapter(final Context mContext, int itemLayoutId, List<T> mData) {
        this.mContext = mContext;
        this.mData = mData;
        this.itemLayoutId = itemLayoutId;
    }

    public CommonAdapter(final Context context, final int layoutId) {
        this(context,layoutId,new Vector<T>());
    }

    @Override
    public int getCount() {
        return mData == null ? 0 : mData.size();
    }

    public T getItem(String itemId) {
        return null;
    }

    @Override
    public T getItem(int position) {
        // A position at or past the end gives null instead of throwing.
        return mData.size()>position?mData.get(position):null;
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it changes when the data is re-sorted.
        return position;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        // Passing null makes ViewHolder.get inflate a fresh row.
        final ViewHolder viewHolder = getViewHolder(position, isCreateConvertView()?null:convertView, parent);
        try {
            final T item = getItem(position);
            convert(viewHolder, item);
        } catch (Exception e) {
            // The row is still returned, possibly only partly filled, so one bad item doesn't stop
            // the list from drawing.
            e.printStackTrace();
            Log.e(TAG,e.getMessage(),e);
            Toast.makeText(mContext,e.getMessage(), Toast.LENGTH_SHORT).show();
        }
        return viewHolder.getConvertView();

    }

    protected ViewHolder getViewHolder(int position, View convertView, ViewGroup parent) {
        return ViewHolder.get(mContext, convertView, parent, itemLayoutId, position);
    }


    public abstract void convert(ViewHolder helper, T item);

    public Context getContext() {
        return mContext;
    }

    public List<T> getData() {
        return mData;
    }

    public synchronized void clear(){
        if(mData!=null) {
            mData.clear();
        }
    }

    /**
     * Clears and refills the same list through setDataItem, then sorts. data must not be null and
     * may be that same list. The selection is left as it was; call refreshSelected to match it
     * against the new items.
     */
    public synchronized void setData(List<T> data) {
        // The copy matters when data is mData itself: clearing it would otherwise empty the list
        // being refilled.
        List<T> items=new ArrayList<>(data);
        mData.clear();
        for(T item:items){
            // setDataItem is the per-item hook; the base version just appends.
            setDataItem(item);
        }
        sort();
    }

    protected synchronized T setDataItem(T model) {
        mData.add(model);
        return model;
    }

    public boolean isCreateConvertView() {
        return createConvertView;
    }

    public void setCreateConvertView(boolean createConvertView) {
        this.createConvertView = createConvertView;
    }

    public List<T> getSelecteds() {
        return new ArrayList<>(mSelected);
    }

    public T getSelected() {
        return getSelected(0);
    }

    public T getSelected(int index) {
        return mSelected.size()>index?mSelected.get(index):null;
    }

    public boolean isSelect () {
        return !mSelected.isEmpty();
    }

    public synchronized boolean isSelect(T model) {
        return mSelected.contains(model);
    }

    public boolean isSelect(int position) {
        return isSelect(mData.get(position));
    }

    public synchronized boolean select(T model) {
        // An item that is already selected returns true without being added again or notifying the
        // listener.
        if(!isSelect(model)){
            boolean result=mSelected.add(model);
            if(result&&onSelectedChangeListener!=null) {
                // indexOf uses equals, so the position is -1 when the item isn't in the current
                // data.
                onSelectedChangeListener.onSelectedChanged(this,mData.indexOf(model), true);
            }
            return result;
        }
        return true;
    }


    public synchronized boolean select(int position) {
        if(position<mData.size()&&position>=0) {
            T bean=mData.get(position);
            return select(bean);
        }
        return false;
    }

    public synchronized boolean removeSelect(int index) {
        if(index<mSelected.size()&&index>=0){
            // index counts within the selection, not the data: with [B, D] selected,
            // removeSelect(1) removes D.
            return removeSelect(getSelected(index));
        }
        return false;
    }

    public synchronized boolean removeSelect(T model) {
        boolean result= mSelected.remove(model);
        if(result&&onSelectedChangeListener!=null){
            onSelectedChangeListener.onSelectedChanged(this,mData.indexOf(model), false);
        }
        return result;
    }

    public synchronized boolean toggleSelect(T model){
        return isSelect(model)?removeSelect(model):select(model);
    }

    public synchronized void clearSelected() {
        // Clears without calling the listener.
        mSelected.clear();
    }

    /**
     * Re-selects, by equalsItem, the current data's own instances that match old selections, so
     * stale copies are replaced, items no longer present drop out, and the listener fires for each
     * match with its new position.
     */
    public synchronized void refreshSelected() {
        List<T> selecteds= getSelecteds();
        clearSelected();
        for(T oldSelected:selecteds) {
            for (int i = 0; i < getData().size(); i++) {
                T m = getItem(i);
                if (equalsItem(m, oldSelected)) {
                    select(m);
                }
            }
        }
    }

    public boolean equalsItem(T model1, T model2){
        // A null first item never matches; identity is tried before equals.
        return model1!=null&&(model1==model2||model1.equals(model2));
    }

    public void sort() {
        Collections.sort(getData(), this);
    }

    /**
     * Returning 0 for every pair leaves the order unchanged, since Collections.sort is stable;
     * subclasses override this to set the order sort uses.
     */
    @Override
    public int compare(T lhs, T rhs) {
        return 0;
    }

    public void setOnSelectedChangeListener(OnSelectedChangeListener onSelectedChangeListener) {
        this.onSelectedChangeListener = onSelectedChangeListener;
    }

    public int getSelectIndex() {
        // Returns -1 when nothing is selected, and also when the first selection is no longer in
        // the data.
        if(mSelected.size()==0){
            return -1;
        }
        T model=mSelected.get(0);
        return mData.indexOf(model);
    }

    public interface OnSelectedChangeListener {
        void onSelectedChanged(CommonAdapter <?>  adapter,int position, boolean select);
    }
}
