package com.zaltelin.user;

import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertTrue;

/**
 * Firebase's singletons outlive a test in one JVM, so this class runs in a JVM of its own
 * (surefire reuseForks=false): only the first app started there sees Firebase write its store.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTopicTest {

    @Test
    public void startSubscribesToTheTestTopic() throws Exception {
        AppHost.launch(new Intent(Intent.ACTION_MAIN));
        // Firebase Messaging queues the subscription in its own store, where Play services picks
        // it up; it writes from its own thread.
        SharedPreferences store = RuntimeEnvironment.getApplication()
                .getSharedPreferences("com.google.android.gms.appid", 0);
        for (int i = 0; i < 50 && !store.contains("topic_operation_queue"); i++) Thread.sleep(100);
        assertTrue(store.getString("topic_operation_queue", "").contains("S!test"));
    }
}
