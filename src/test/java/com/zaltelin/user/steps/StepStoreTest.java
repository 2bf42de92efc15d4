/*
 * Tests StepStore's bookkeeping in the bodoc_steps preferences: counter samples become per-day
 * buckets keyed by ISO date, buckets beyond thirty days are pruned, and stamps and today's claim
 * come from stored values.
 */
package com.zaltelin.user.steps;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDate;
import java.time.ZoneId;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class StepStoreTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final StepStore store = new StepStore(app);
    private final SharedPreferences file = app.getSharedPreferences("bodoc_steps", Context.MODE_PRIVATE);
    /**
     * StepStore.today() matches this zone's date, as the first test's last assertion checks.
     */
    private final LocalDate today = LocalDate.now(ZoneId.of("Asia/Seoul"));

    private long todaySteps() {
        return store.getSteps(StepStore.today());
    }

    @Test
    public void recordAddsOnlyPlausibleIncreasesToToday() {
        store.record(1000);
        assertEquals("the first sample sets the baseline only", 0, todaySteps());
        store.record(1000);
        assertEquals(0, todaySteps());
        store.record(1500);
        assertEquals(500, todaySteps());
        // 200 is below the 1500 baseline, so it becomes the new baseline and adds nothing; 700
        // then adds 500.
        store.record(200);
        assertEquals("a counter restart re-baselines", 500, todaySteps());
        store.record(700);
        assertEquals(1000, todaySteps());
        // 100,701 − 700 = 100,001 exceeds the limit, yet the sample still becomes the baseline,
        // since 100,801 then adds 100.
        store.record(100_701);
        assertEquals("a jump over 100,000 is dropped", 1000, todaySteps());
        store.record(100_801);
        assertEquals(1100, todaySteps());
        assertEquals(StepStore.today(), today.toString());
    }

    @Test
    public void recordKeepsThirtyDaysIncludingToday() {
        // Seeds the buckets JSON directly: day −30 is pruned and day −29 kept, with today as the
        // thirtieth day.
        file.edit().putString("buckets",
                "{\"" + today.minusDays(30) + "\":5,\"" + today.minusDays(29) + "\":7}").commit();
        store.record(1000);
        // 1000 sets the baseline and 1100 adds 100 to today.
        store.record(1100);
        assertEquals(0, store.getSteps(today.minusDays(30).toString()));
        assertEquals(7, store.getSteps(today.minusDays(29).toString()));
        assertEquals(100, todaySteps());
    }

    @Test
    public void stampsAreCappedAndClaimsBelongToToday() {
        // With the default config 9,500 steps earn 4 stamps and 12,000 earn 5.
        assertEquals(4, store.stampsFor(9_500));
        assertEquals(5, store.stampsFor(12_000));
        store.setStampConfig(0, 0);
        assertEquals("never divides by zero", 1, store.stampsFor(5));

        store.setClaimed(StepStore.today(), 3);
        assertEquals(3, store.getClaimedToday());
        // The claim count is tied to claimed_day, so moving that key to yesterday makes today read
        // as unclaimed.
        file.edit().putString("claimed_day", today.minusDays(1).toString()).commit();
        assertEquals("a new day starts unclaimed", 0, store.getClaimedToday());
    }
}
