package com.zalnorix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import app.constant.Constant;
import app.radioservice.BassService;

import com.sekhontech.singledemo.R;
import com.un4seen.bass.BASS;

import java.io.File;
import java.net.URL;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class HomeActivityNewTest extends RadioTest {
    private ActivityController<HomeActivityNew> home;

    private HomeActivityNew launch() throws Exception {
        startService();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(HomeActivityNew.class.getName(), launcher.getComponent().getClassName());
        home = Robolectric.buildActivity(HomeActivityNew.class, launcher).setup();
        return home.get();
    }

    @After
    public void close() {
        if (home != null)
            home.pause().stop().destroy();
    }

    @Test
    public void launchPlaysTheStationShowingItsNameThenTheTitle() throws Exception {
        startStation(new URL(Constant.Song_Url).getPort(), "Radio Stand-in FM", "The Artist - First Song");
        HomeActivityNew screen = launch();
        TextView status = screen.findViewById(R.id.txtStreamStatus);
        TextView title = screen.findViewById(R.id.tv_title);
        waitFor("the station's name", () -> title.getText().toString().equals("Radio Stand-in FM"));
        System.out.println("txtStreamStatus: " + status.getText() + "\ntv_title: " + title.getText());
        assertEquals("Radio Stand-in FM", status.getText().toString());
        waitFor("the title", () -> title.getText().toString().equals("The Artist - First Song"));
        System.out.println("tv_title: " + title.getText());
        assertEquals(1, BASS.BASS_ChannelIsActive(BassService.chan));
        assertTrue(new File(Constant.DOWNLOAD_PATH).isDirectory());
        System.out.println(messages);
    }
}
