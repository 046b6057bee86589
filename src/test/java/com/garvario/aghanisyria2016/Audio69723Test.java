package com.garvario.aghanisyria2016;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio69723Test
{
    @Test
    public void startsAndListsItsTracks()
    {
        Host host = new Host();
        Audio69723 screen = Robolectric.buildActivity(Audio69723.class).setup().get();
        host.run();
        ListView list = screen.getListView();
        assertEquals(3, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Song 2", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        assertTrue(screen.serviceBound);
    }
}
