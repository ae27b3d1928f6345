/*
 * Checks two pieces of ThreadUtils and ImpulseNanosecondClock. The clock's time is clamped to its
 * range, and it advances in nanoseconds when it has no upper bound. SequencedThreadRunnables of
 * one group run one at a time in the order they were invoked. A ReplaceRunnable invoked while
 * another of its group runs takes the place of the one still waiting. Latch waits are bounded to
 * ten seconds, so a stuck runnable fails the test rather than hanging it.
 */
package ly.img.android.pesdk.utils

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class ThreadAndClockTest {

    @Test
    fun clockStaysWithinItsRange() {
        val clock = ImpulseNanosecondClock()
        clock.setRange(100, 200)
        // pause(0) lies below the range and reads as 100, while pause(500) above it reads as 200.
        clock.pause(0)
        assertEquals(100L, clock.time)
        clock.pause(500)
        assertEquals(200L, clock.time)
        // Running past the end stops at the end.
        clock.start(150)
        // Two milliseconds are far longer than the 50 nanoseconds from 150 to the end, so a clock
        // that did not stop would read past 200.
        Thread.sleep(2)
        assertEquals(200L, clock.time)
        clock.pause()
        // A wider range keeps the time, a range above it moves the time up.
        clock.setRange(0, 1000)
        assertEquals(200L, clock.time)
        clock.setRange(300, 400)
        assertEquals(300L, clock.time)
        // Without an upper bound, a running clock advances with real time.
        clock.setRange(0, -1)
        clock.start(1000)
        Thread.sleep(5)
        assertTrue(clock.running)
        // 5 ms of sleep is 5,000,000 ns on top of the start time of 1000.
        assertTrue(clock.time >= 1000 + 5_000_000)
    }

    @Test
    fun sequencedRunnablesOfOneGroupRunInOrderOneAtATime() {
        val order = Collections.synchronizedList(ArrayList<Int>())
        val active = AtomicInteger()
        val overlaps = AtomicInteger()
        val done = CountDownLatch(40)
        for (i in 0 until 40) {
            object : ThreadUtils.SequencedThreadRunnable("test-sequence") {
                override fun run() {
                    // Counts any moment at which two runnables of the group run at once.
                    if (active.incrementAndGet() > 1) overlaps.incrementAndGet()
                    // Sleeping in every seventh runnable gives later ones the chance to overtake
                    // or overlap it if the group did not run them one at a time.
                    if (i % 7 == 0) Thread.sleep(2)
                    order.add(i)
                    active.decrementAndGet()
                    done.countDown()
                }
            }.invoke()
        }
        assertTrue(done.await(10, TimeUnit.SECONDS))
        assertEquals((0 until 40).toList(), order)
        assertEquals(0, overlaps.get())
    }

    @Test
    fun replaceRunnableRunsOnlyTheLastPendingOne() {
        val ran = Collections.synchronizedList(ArrayList<Int>())
        val started = CountDownLatch(1)
        val release = CountDownLatch(1)
        // Two countdowns: one for the blocking first runnable and one for the single replacement
        // expected to run.
        val finished = CountDownLatch(2)
        ThreadUtils.ReplaceRunnable("test-replace") {
            started.countDown()
            release.await()
            ran.add(1)
            finished.countDown()
        }.invoke()
        assertTrue(started.await(10, TimeUnit.SECONDS))
        // While the first one runs, each new one replaces the pending one.
        for (i in 2..4) {
            ThreadUtils.ReplaceRunnable("test-replace") {
                ran.add(i)
                finished.countDown()
            }.invoke()
        }
        release.countDown()
        assertTrue(finished.await(10, TimeUnit.SECONDS))
        // The extra wait gives any replaced runnable that still ran time to land in the list
        // before it is checked.
        Thread.sleep(50)
        assertEquals(listOf(1, 4), ran)
    }
}
