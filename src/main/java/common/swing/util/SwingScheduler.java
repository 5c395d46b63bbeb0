/*
 * Adapts the Rx Scheduler to Swing. One shared instance hands out a new worker for each
 * createWorker call, and each worker tracks its pending actions in a CompositeSubscription. An
 * action without delay is posted with invokeLater, and a delayed one is fired by a one-shot Swing
 * timer. Either way the action runs on the event dispatch thread and first removes its own task
 * from the worker's set.
 */
package common.swing.util;

import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

import rx.Scheduler;
import rx.Subscription;
import rx.functions.Action0;
import rx.subscriptions.CompositeSubscription;
import rx.subscriptions.Subscriptions;

/**
 * Rx scheduler that runs actions on the event dispatch thread; delayed actions use a Swing timer.
 */
public final class SwingScheduler extends Scheduler {
    private static final SwingScheduler INSTANCE = new SwingScheduler();

    private SwingScheduler() {
    }

    public static SwingScheduler getInstance() {
        return INSTANCE;
    }

    @Override
    public Worker createWorker() {
        return new EdtWorker();
    }

    private static final class EdtWorker extends Worker {
        private final CompositeSubscription subscriptions = new CompositeSubscription();

        @Override
        public Subscription schedule(Action0 action) {
            return schedule(action, 0, TimeUnit.MILLISECONDS);
        }

        /**
         * An action unsubscribed before its turn does not run; unsubscribing the worker cancels
         * all of its pending actions.
         */
        @Override
        public Subscription schedule(Action0 action, long delayTime, TimeUnit unit) {
            // A worker that was unsubscribed takes no more actions and hands back an
            // already-unsubscribed subscription.
            if (subscriptions.isUnsubscribed()) {
                return Subscriptions.unsubscribed();
            }
            CompositeSubscription task = new CompositeSubscription();
            Runnable run = () -> {
                // This check is what stops a task unsubscribed after invokeLater queued it,
                // because a queued Runnable cannot be withdrawn.
                if (!task.isUnsubscribed()) {
                    subscriptions.remove(task);
                    action.call();
                }
            };
            // Negative delays count as zero and take the invokeLater path.
            long delay = Math.max(0, unit.toMillis(delayTime));
            if (delay == 0) {
                SwingUtilities.invokeLater(run);
            } else {
                // Timer takes an int, so delays over Integer.MAX_VALUE ms, about 24.8 days, are
                // capped at that value.
                Timer timer = new Timer((int) Math.min(delay, Integer.MAX_VALUE), e -> run.run());
                timer.setRepeats(false);
                // Unsubscribing the task stops its timer, so a cancelled delayed action never
                // fires.
                task.add(Subscriptions.create(timer::stop));
                timer.start();
            }
            subscriptions.add(task);
            return task;
        }

        @Override
        public void unsubscribe() {
            subscriptions.unsubscribe();
        }

        @Override
        public boolean isUnsubscribed() {
            return subscriptions.isUnsubscribed();
        }
    }
}
