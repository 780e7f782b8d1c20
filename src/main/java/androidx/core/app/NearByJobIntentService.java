/*
 * Handles Nearby Messages intents in the background by passing each one to
 * Nearby.Messages.handleIntent, whose listener gets found and lost messages. A found message is
 * logged in hex. If the app is not marked alive, a job is scheduled. On a first qualifying
 * sighting, the welcome is marked shown, arrival is reported, a notification is sent, and five
 * seconds later arrival is reported false. A static weak context is shared by enqueueWork and the
 * listener, and the listener refills it with the application context when it is empty.
 */
package androidx.core.app;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.nearby.Nearby;
import com.google.android.gms.nearby.messages.Message;
import com.google.android.gms.nearby.messages.MessageListener;
import com.dranotia.mistexperience.firebase.FirebaseManager;
import com.dranotia.mistexperience.util.SharedPrefsUtils;
import com.dranotia.mistexperience.util.Utils;

import java.lang.ref.WeakReference;

public class NearByJobIntentService extends JobIntentService {
    private static final int JOB_ID = 1000;

    private static final String TAG = NearByJobIntentService.class.getSimpleName();

    /**
     * Shared by the static enqueue call and the listener; being weak, it does not keep a caller's
     * context alive.
     */
    private static WeakReference<Context> contextWeakReference;

    public static void enqueueWork(Context context, Intent intent) {
        contextWeakReference = new WeakReference<>(context);
        enqueueWork(contextWeakReference.get(), com.dranotia.mistexperience.service.NearByJobIntentService.class, JOB_ID, intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        Nearby.Messages.handleIntent(intent, new MessageListener() {
            @Override
            public void onFound(final Message message) {
                try {
                    // The field may be null in a fresh process or its context may have been
                    // collected by the time work runs, so the listener falls back to the
                    // application context.
                    if (contextWeakReference == null || contextWeakReference.get() == null) {
                        contextWeakReference = new WeakReference<>(NearByJobIntentService.this.getApplicationContext());
                    }
                    Log.v(TAG, "@!@!  Found Tag type -" + message.getType() + " ID - " + toHexadecimal(message.getContent()));
                    // If the app is not alive, schedule the background job.

                    if (!SharedPrefsUtils.isAppAlive(contextWeakReference.get()))
                        Utils.scheduleJob(contextWeakReference.get());


                    // Runs only while the stored welcome flag is false and never for associates;
                    // the flag is set first, so a repeat sighting skips this block.
                    if (!SharedPrefsUtils.isWelcomeShown(contextWeakReference.get()) && !SharedPrefsUtils.isAssociate(contextWeakReference.get())) {
                        SharedPrefsUtils.setIsWelcomeShown(contextWeakReference.get(), true);
                        FirebaseManager.getInstance(contextWeakReference.get()).updateArrival(true);
                        Utils.sendNotification(contextWeakReference.get());
                        // Posting to the main looper keeps the delayed reset off this worker
                        // thread, which may finish before the 5000 ms pass.
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                FirebaseManager.getInstance(contextWeakReference.get()).updateArrival(false);
                            }
                        }, 5000);
                    }

                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                }
            }

            @Override
            public void onLost(Message message) {
                Log.v(TAG, "@!@!  Lost Tag type -" + message.getType() + " ID - " + toHexadecimal(message.getContent()));
            }
        });
    }

    /**
     * Writes two hex digits per byte, zero-padded, so bytes 0x0A and 0xFF give "0aff".
     */
    private static String toHexadecimal(byte[] digest) {
        String hash = "";
        try {
            for (byte aDigest : digest) {
                int b = aDigest & 0xFF;
                if (Integer.toHexString(b).length() == 1) hash += "0";
                hash += Integer.toHexString(b);
            }
        } catch (NumberFormatException e) {
            Log.e(TAG, e.getMessage());
            hash = "";
        }
        return hash;
    }
}
