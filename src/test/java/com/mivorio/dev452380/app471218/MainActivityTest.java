/*
 * Opens MainActivity with Robolectric and checks that its list, the first child of the content
 * view, has eight entries and that position 7 shows the Audio63807 title. It also checks that
 * tapping position 6 starts the Audio63806 screen.
 */
package com.mivorio.dev452380.app471218;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void listsTheEightScreensAndOpensTheOneTapped() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ListView list = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(8, list.getCount());
        assertEquals(activity.getString(R.string.Audio63807_activity_title), list.getItemAtPosition(7).toString());

        // A null view is enough because performItemClick passes only the position and id to the
        // item-click listener.
        list.performItemClick(null, 6, 6);
        assertEquals("com.mivorio.dev452380.app471218.Audio63806",
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
