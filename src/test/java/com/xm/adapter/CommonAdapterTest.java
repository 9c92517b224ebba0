/*
 * Exercises CommonAdapter through a ListView under Robolectric. It covers row inflation and
 * recycling in getView, sorting by the subclass's compare, refilling of the list given to the
 * constructor, and selection with a listener. setUp builds a fresh adapter over the shared data
 * list and records each selection callback in events. The selection tests compare events against
 * expected "position:selected" strings. NameAdapter throws for "bad" so that getView's handling of
 * a failed bind can be seen.
 */
package com.xm.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CommonAdapterTest {
    /** Shows each name in text1, in alphabetical order; "bad" fails to bind. */
    static class NameAdapter extends CommonAdapter<String> {
        NameAdapter(Context context, List<String> data) {
            super(context, android.R.layout.simple_list_item_2, data);
        }

        @Override
        public void convert(ViewHolder helper, String item) {
            // Throwing here lets convertFailureIsToastedAndRowReturned check that getView catches
            // the failure instead of passing it up.
            if ("bad".equals(item)) {
                throw new IllegalStateException("cannot bind " + item);
            }
            helper.setText(android.R.id.text1, item);
        }

        @Override
        public int compare(String lhs, String rhs) {
            // Natural string order: setData sorts with it, so ["b","a"] is shown as a, b.
            return lhs.compareTo(rhs);
        }
    }

    /**
     * Each entry is "position:selected", for example "1:true", written by the listener set in
     * setUp.
     */
    private final List<String> events = new ArrayList<>();
    private List<String> data;
    private NameAdapter adapter;
    private ListView list;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        data = new ArrayList<>();
        adapter = new NameAdapter(context, data);
        adapter.setOnSelectedChangeListener((a, position, select) -> events.add(position + ":" + select));
        list = new ListView(context);
        list.setAdapter(adapter);
    }

    private static String text1(View row) {
        return ((TextView) row.findViewById(android.R.id.text1)).getText().toString();
    }

    @Test
    public void getViewInflatesBindsAndRecyclesRows() {
        // After sorting, position 0 holds "a". getItem past the end returns null instead of
        // throwing, and getItemId returns the position.
        adapter.setData(Arrays.asList("b", "a"));
        assertEquals(2, adapter.getCount());
        assertEquals("a", adapter.getItem(0));
        assertNull(adapter.getItem(2));
        assertEquals(1, adapter.getItemId(1));

        View row = adapter.getView(0, null, list);
        assertEquals("a", text1(row));
        // Passing the row back as convertView makes getView rebind and return that same view.
        assertSame(row, adapter.getView(1, row, list));
        assertEquals("b", text1(row));

        // With this flag set, getView ignores the convertView it is given and inflates a new row.
        adapter.setCreateConvertView(true);
        View fresh = adapter.getView(0, row, list);
        assertNotSame(row, fresh);
        assertEquals("a", text1(fresh));
    }

    @Test
    public void convertFailureIsToastedAndRowReturned() {
        adapter.setData(Arrays.asList("bad"));
        View row = adapter.getView(0, null, list);
        // The row is still returned with text1 left unbound, and the exception's message is shown
        // as a toast.
        assertEquals("", text1(row));
        assertEquals("cannot bind bad", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setDataRefillsCallersListSortedAndClearEmptiesIt() {
        // "old" is in the list before setData. setData clears and refills that same list, so the
        // old entry is gone and getData returns the caller's list.
        data.add("old");
        adapter.setData(Arrays.asList("c", "a", "b"));
        assertSame(data, adapter.getData());
        assertEquals(Arrays.asList("a", "b", "c"), data);
        // Passing the adapter's own list back does not empty it; the content survives.
        adapter.setData(data);
        assertEquals(Arrays.asList("a", "b", "c"), data);
        adapter.clear();
        assertTrue(data.isEmpty());
        assertEquals(0, adapter.getCount());
    }

    @Test
    public void selectionNotifiesDataPositions() {
        adapter.setData(Arrays.asList("a", "b", "c"));
        assertEquals(-1, adapter.getSelectIndex());
        assertFalse(adapter.isSelect());

        // Selecting "b" again still returns true but fires no second event, so only 1:true and
        // 2:true are recorded.
        assertTrue(adapter.select(1));
        assertTrue(adapter.select("b"));
        assertTrue(adapter.toggleSelect("c"));
        assertEquals(Arrays.asList("1:true", "2:true"), events);
        assertTrue(adapter.isSelect(1));
        assertFalse(adapter.isSelect("a"));
        // getSelected() gives the first selection, getSelected(i) gives selections in the order
        // they were made, and null is returned past the end. getSelectIndex gives the data
        // position of the first selection.
        assertEquals("b", adapter.getSelected());
        assertEquals("c", adapter.getSelected(1));
        assertNull(adapter.getSelected(2));
        assertEquals(1, adapter.getSelectIndex());

        // removeSelect(int) indexes the selection list, not the data. Removing index 0 drops "b",
        // and the event reports b's data position, 1.
        assertTrue(adapter.removeSelect(0));
        assertEquals(Arrays.asList("c"), adapter.getSelecteds());
        assertTrue(adapter.toggleSelect("c"));
        assertEquals(Arrays.asList("1:true", "2:true", "1:false", "2:false"), events);
        // An out-of-range position, an index into an empty selection, and an unselected item are
        // each refused with false.
        assertFalse(adapter.select(3));
        assertFalse(adapter.removeSelect(0));
        assertFalse(adapter.removeSelect("a"));

        adapter.select("a");
        adapter.clearSelected();
        assertFalse(adapter.isSelect());
    }

    @Test
    public void refreshSelectedMatchesNewItems() {
        // refreshSelected matches old selections to the new items by equality. "b" is kept, "c" is
        // dropped, and one event fires at b's new position.
        adapter.setData(Arrays.asList("a", "b", "c"));
        adapter.select("b");
        adapter.select("c");
        // Cleared so that only events from the refresh are counted.
        events.clear();

        // A distinct String equal to "b" lets assertSame prove the selection now holds the new
        // list's object, not the old one.
        String newB = new String("b");
        adapter.setData(Arrays.asList("d", newB));
        adapter.refreshSelected();
        assertEquals(1, adapter.getSelecteds().size());
        assertSame(newB, adapter.getSelected());
        assertEquals(Arrays.asList("0:true"), events);
    }
}
