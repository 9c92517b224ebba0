/*
 * Caches the child views of one list row, each looked up by id once, and offers chained setters
 * that skip views the row doesn't have. A holder is created by inflating the layout and storing
 * itself as the row's tag, so get can recover it from a recycled convertView and only update its
 * position. setImageByUrl loads remote images on a background thread. A shared weak map from image
 * view to its latest URL drops results that arrive after the row was rebound.
 */
package com.xm.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanrivo.android.sspp.R;
import com.xm.common.utils.HttpConnectionUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Map;
import java.util.WeakHashMap;

public class ViewHolder {
    static final String TAG = "ViewHolder";
    /** The URL each image view was last given, read on the main thread only. */
    private static final Map<ImageView, String> IMAGE_URLS = new WeakHashMap<>();
    /**
     * A null lookup is stored as null, so a missing id is searched again on each call.
     */
    private final SparseArray<View> mViews;
    private int mPosition;
    private View mConvertView;


    /**
     * This constructor doesn't set the tag, so a holder made by get(View) can't be recovered from
     * that view later.
     */
    private ViewHolder(View view) {
        mViews = new SparseArray<>();
        mConvertView = view;
    }

    private ViewHolder(Context context, ViewGroup parent, int layoutId,
                       int position) {
        this(LayoutInflater.from(context).inflate(layoutId, parent, false));
        mPosition = position;
        // The tag is what lets get find this holder again when the row is recycled.
        mConvertView.setTag(this);
    }

    public static ViewHolder get(View view) {
        return new ViewHolder(view);
    }

    public static ViewHolder get(Context context, View convertView,
                                 ViewGroup parent, int layoutId) {
        return get(context,convertView,parent,layoutId,0);
    }

    public static ViewHolder get(Context context, View convertView,
                                 ViewGroup parent, int layoutId, int position) {
        if (convertView == null) {
            return new ViewHolder(context, parent, layoutId, position);
        }
        // convertView must be a row this class inflated; any other tag fails the cast or leaves
        // holder null.
        ViewHolder holder= (ViewHolder) convertView.getTag();
        holder.mPosition=position;
        return holder;
    }

    public View getConvertView() {
        return mConvertView;
    }

    public <T extends View> T getView(int viewId) {
        View view = mViews.get(viewId);
        if (view == null) {
            view = mConvertView.findViewById(viewId);
            mViews.put(viewId, view);
        }
        // The cast is unchecked, so a wrong target type throws ClassCastException at the caller's
        // assignment.
        return (T) view;
    }

    public ViewHolder setText(int viewId, Object text) {
        TextView view = getView(viewId);
        // null shows as an empty string and any other object through String.valueOf, so 42 shows
        // as "42".
        if(view!=null)
            view.setText(text==null?"":String.valueOf(text));
        return this;
    }

    public ViewHolder setTextSize(int viewId, float textSize) {
        TextView view = getView(viewId);
        if(view!=null)
            view.setTextSize(textSize);
        return this;
    }

    public String getText(int viewId) {
        TextView tv = getView(viewId);
        // instanceof is false for null, so a missing view reads as an empty string.
        if (tv instanceof TextView)
            return tv.getText().toString();
        return "";
    }

    public ViewHolder setTextColor(int viewId, int textColor) {
        TextView view = getView(viewId);
        if(view!=null)
            view.setTextColor(textColor);
        return this;
    }

    public ViewHolder setTextColor(int viewId, ColorStateList textColor) {
        TextView view = getView(viewId);
        if(view!=null)
            view.setTextColor(textColor);
        return this;
    }

    public ViewHolder setOnClickListener(int viewId,
                                         View.OnClickListener listener) {
        View view = getView(viewId);
        if(view!=null)
            view.setOnClickListener(listener);
        return this;
    }
    public ViewHolder setOnLongClickListener(int viewId,
                                         View.OnLongClickListener listener) {
        View view = getView(viewId);
        if(view!=null)
            view.setOnLongClickListener(listener);
        return this;
    }

    public ViewHolder setVisibility(int viewId, int visibility) {
        View view = getView(viewId);
        if(view!=null)
            view.setVisibility(visibility);
        return this;
    }

    public ViewHolder setVisibility(int viewId, boolean visibility) {
        View view = getView(viewId);
        // false uses GONE, so the hidden view also gives up its space.
        if(view!=null)
            view.setVisibility(visibility?View.VISIBLE:View.GONE);
        return this;
    }

    public ViewHolder setImageResource(int viewId, int resId) {
        ImageView view = getView(viewId);
        return setImageResource(view,resId);
    }
    public ViewHolder setImageResource(ImageView view, int resId) {
        // Unlike the text setters, there is no null check here, so the view must exist.
        view.setImageResource(resId);
        return this;
    }

    public ViewHolder setImageBitmap(int viewId, Bitmap bm) {
        ImageView view = getView(viewId);
        view.setImageBitmap(bm);
        return this;
    }

    public ViewHolder setImageByUrl(ImageView view, String url) {
        return setImageByUrl(view, url, R.mipmap.ic_launcher);
    }

    /**
     * Shows defaultRs at once, then fetches the URL on another thread and shows the bitmap on the
     * main thread, unless the view was given another URL meanwhile. On failure the default stays.
     */
    public ViewHolder setImageByUrl(final ImageView view, final String url, int defaultRs) {
        // The default is set first so a recycled row doesn't keep the previous item's image while
        // loading.
        view.setImageResource(defaultRs);
        // The weak map lets image views that are no longer referenced be collected.
        IMAGE_URLS.put(view, url);
        // Each call starts its own thread.
        new Thread(() -> {
            final Bitmap bitmap;
            try {
                HttpURLConnection conn = HttpConnectionUtils.getConnection(HttpConnectionUtils.GET, url, null);
                try (InputStream in = conn.getInputStream()) {
                    bitmap = BitmapFactory.decodeStream(in);
                } finally {
                    conn.disconnect();
                }
                // decodeStream returns null for data it can't decode; throwing sends that case to
                // the same log-and-return path.
                if (bitmap == null) {
                    throw new IOException("not an image: " + url);
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
                return;
            }
            // Views may only be touched on the main thread, so the result is posted to its looper.
            new Handler(Looper.getMainLooper()).post(() -> {
                // If the view was rebound meanwhile, the stale bitmap is dropped: when a row is
                // given URL A and then recycled to URL B before A loads, A's result is ignored.
                if (url.equals(IMAGE_URLS.get(view))) {
                    view.setImageBitmap(bitmap);
                }
            });
        }).start();
        return this;
    }
    public ViewHolder setImageByUrl(int viewId, String url) {
        ImageView view = getView(viewId);
        return setImageByUrl(view, url, R.mipmap.ic_launcher);

    }

    public ViewHolder setImageByUrl(int viewId, String url, int defaultRs) {
        ImageView view = getView(viewId);
        return setImageByUrl(view, url, defaultRs);
    }

    public int getPosition() {
        return mPosition;
    }

    public void setPosition(int mPosition) {
        this.mPosition = mPosition;
    }
}
