/*
 * Runs a repeating loop on the main thread that calls onFrameChanged on every registered
 * FrameListener. Adding a listener, or receiving an EVENT_FRAME_REQUEST local event, calls
 * scheduleFrame, which starts the loop only when listeners exist and no loop is already pending.
 * While AppState reports the foreground, the loop re-posts itself through Choreographer or a 50 ms
 * delay. It ends when the app leaves the foreground or disable has been called.
 */
package com.dralatec.traceback.attribution;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Choreographer;

import com.dralatec.traceback.FrameListener;
import com.dralatec.traceback.LocalEvent;
import com.dralatec.traceback.SafeRunnable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class FrameDispatcher {
   List<FrameListener> listeners = new ArrayList<>();
   AppState stateProvider;
   /**
    * True while a loop is pending, guarded by this object's lock; it stops a second scheduleFrame
    * from starting a parallel loop.
    */
   boolean scheduled;
   static boolean disabled;
   Handler handler;
   Choreographer.FrameCallback frameCallback;

   FrameDispatcher(Context context, AppState state) {
      stateProvider = state;
      handler = new Handler(Looper.getMainLooper());
      FrameDispatcher self = this;
      TraceUtils.registerReceiver(context, EventKeys.EVENT_FRAME_REQUEST, new LocalEvent() {
         public final void onEvent(JSONObject payload, Object... args) {
            self.scheduleFrame();
         }
      });
   }

   /**
    * Being static synchronized, this locks FrameDispatcher.class, the same lock the loop takes to
    * read disabled.
    */
   public synchronized static void disable() {
      disabled = true;
   }

   public final void addListener(FrameListener listener) {
      synchronized(listeners) {
         if (!listeners.contains(listener)) {
            listeners.add(listener);
         }
      }

      scheduleFrame();
   }

   public final void removeListener(FrameListener listener) {
      FrameDispatcher self = this;
      // Removal is posted to the main looper, so a listener that removes itself inside
      // onFrameChanged does not change the list while the main thread iterates it.
      handler.post(new SafeRunnable() {
         public final void safeRun() {
            synchronized(self.listeners) {
               self.listeners.remove(listener);
            }
         }
      });
   }

   private void scheduleFrame() {
      synchronized(listeners) {
         if (listeners.isEmpty()) {
            return;
         }
      }

      synchronized(this) {
         if (scheduled) {
            return;
         }

         scheduled = true;
      }

      handler.post(new SafeRunnable() {
         public final void safeRun() {
            synchronized(listeners) {
               Iterator iterator = listeners.iterator();

               while(iterator.hasNext()) {
                  FrameListener listener = (FrameListener)iterator.next();
                  listener.onFrameChanged();
               }
            }

            synchronized(FrameDispatcher.this) {
               if (stateProvider.isForeground()) {
                  synchronized(FrameDispatcher.class) {
                     // After disable, the loop returns without clearing scheduled, so every later
                     // scheduleFrame call returns early and no loop restarts.
                     if (disabled) {
                        return;
                     }
                  }

                  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                     if (frameCallback == null) {
                        frameCallback = new Choreographer.FrameCallback() {
                           public final void doFrame(long frameTimeNanos) {
                              // run() resolves to the enclosing runnable, so each frame repeats
                              // the notify-and-reschedule pass.
                              run();
                           }
                        };
                     }

                     Choreographer.getInstance().postFrameCallback(frameCallback);
                  } else {
                     // Here this is the SafeRunnable itself, giving roughly 20 passes per second
                     // on versions before Jelly Bean.
                     handler.postDelayed(this, 50L);
                  }
               } else {
                  // Clearing scheduled lets the next scheduleFrame restart the loop, and a fresh
                  // frameCallback is created when it does.
                  scheduled = false;
                  frameCallback = null;
               }

            }
         }
      });
   }
}
