/*
 * Collects the callback replies of one module call into a queue, so a test can take them one by
 * one in the order they were sent. next and isEmpty idle the main looper first, so replies posted
 * there and broadcasts handled there reach the queue before it is read.
 */
package com.bririvo.Modules;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bririvo.examples.ModuleHost;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/** The replies to one call of a module, made through ModuleHost as the example makes it. */
public final class Replies implements UZModuleContext.Callback {

    public static final class Reply {
        public final boolean success;
        public final boolean end;
        /** The success's result, or the error's err. */
        public final String text;

        Reply(boolean success, String text, boolean end) {
            this.success = success;
            this.text = text;
            this.end = end;
        }

        public JSONObject json() throws Exception {
            return new JSONObject(text);
        }
    }

    /**
     * The module may reply from any thread, and the blocking queue lets next wait on it with a
     * timeout.
     */
    private final BlockingQueue<Reply> replies = new LinkedBlockingQueue<>();

    public static Replies call(UZModule module, String method, String params) throws Exception {
        Replies replies = new Replies();
        ModuleHost.call(module, method, params, replies);
        return replies;
    }

    @Override
    public void onReply(boolean success, Object result, JSONObject err, boolean end) {
        // Only one text is kept: the result on success, the err otherwise; String.valueOf turns a
        // null into the text "null".
        replies.add(new Reply(success, String.valueOf(success ? result : err), end));
    }

    /** The next reply, running the main looper while it waits; fails after ten seconds. */
    public Reply next() throws Exception {
        // 500 polls of 20 ms make the ten-second limit; each try idles the main looper first, so a
        // reply waiting there is delivered before the poll.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Reply reply = replies.poll(20, TimeUnit.MILLISECONDS);
            if (reply != null) {
                return reply;
            }
        }
        throw new AssertionError("no reply");
    }

    public boolean isEmpty() {
        // Idles first, so a reply still queued on the main looper counts.
        shadowOf(Looper.getMainLooper()).idle();
        return replies.isEmpty();
    }
}
