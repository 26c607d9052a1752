/*
 * Holds timed text messages and shows them one per line in a bound text view, hiding its container
 * when none remain. show adds a message and redraws; a once-per-second timer task started by bind
 * ages every message and redraws when any expire. Drawing is always posted to the main thread 100
 * ms later and reads a copy of the list.
 */
package cn.dalbenor.da.activity;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

public class MessageBanner {

    // shown from the main thread, expired on the timer thread
    List<Message> messages = new CopyOnWriteArrayList<Message>();
    TextView textView = null;
    LinearLayout container = null;

    Timer timer = new Timer();
    /**
     * Runs on the Timer thread while show() adds from other threads; the list is safe to change
     * from both, and the copy tells whether anything expired.
     */
    TimerTask cleanupTask = new TimerTask() {
        @Override
        public void run() {
            ArrayList<Message> tmp = new ArrayList<>(messages);
            for (Message message : tmp) {
                // Ticks are one second apart, so show(text, 5) gives elapsed 1 to 5 over five
                // ticks and the fifth removes it; a duration of 0 or less is removed on the first
                // tick.
                message.elapsed += 1;
                if (message.elapsed >= message.duration) {
                    messages.remove(message);
                }
            }
            // A redraw happens only when the live list is smaller than the snapshot, i.e. when at
            // least one message expired.
            if (messages.size() != tmp.size()) render();
        }
    };

    /**
     * Adds to the end, so older messages stay on top of the joined text.
     */
    public void show( String text, int duration ) {
        Message message = new Message(text, duration);
        messages.add(message);
        render();
    }

    /**
     * Must be called once, before any show: render dereferences both views, and scheduling the
     * same TimerTask a second time throws IllegalStateException.
     */
    public void bind( TextView textView, LinearLayout container ) {
        this.textView = textView;
        this.container = container;
        timer.scheduleAtFixedRate(cleanupTask, 0, 1000);
    }

    void render() {
        // Posting through the main looper lets both show and the timer thread call render.
        new Handler(Looper.getMainLooper()).postDelayed(
            new Runnable() {
                @Override
                public void run() {
                    String theText = "";
                    for (Message message : new ArrayList<Message>(messages)) {
                        theText += message.text;
                        theText += "\r\n";
                    }
                    // Strips the final separator, so messages A and B give "A\r\nB".
                    if (theText.endsWith("\r\n")) {
                        theText = theText.substring(0, theText.length() - 2);
                    }

                    textView.setText(theText);
                    textView.setTextColor(Color.rgb(0x7b, 0x0c, 0x01));
                    // Empty text means no messages are left, so the container is hidden.
                    if (theText.length() > 0) {
                        container.setVisibility(View.VISIBLE);
                        Log.d("SDALog", "show msg:" + theText);
                    }
                    else {
                        container.setVisibility(View.GONE);
                        Log.d("SDALog", "hide msg");
                    }
                }
            },
            100);
    }

    class Message {
        String text = "";
        int duration = 10;
        int elapsed = 0;

        Message(String text, int duration) {
            this.text = text;
            this.duration = duration;
            this.elapsed = 0;
        }
    }

}
