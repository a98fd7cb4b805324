/*
 * Base class for background jobs that feed their results to a subscriber. execute builds the job's
 * Flowable, subscribes on the job scheduler and observes on the UI scheduler. It records each
 * subscription in a shared CompositeDisposable, so unsubscribe cancels every job still running.
 */
package com.solrafen.norranex.ui.view.advanced.map;

import com.google.common.base.Preconditions;

import io.reactivex.Flowable;
import io.reactivex.Scheduler;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.subscribers.DisposableSubscriber;

public abstract class Interactor<REQUEST_DATA, RESPONSE_DATA> {

    private final Scheduler jobScheduler;
    private final Scheduler uiScheduler;
    private final CompositeDisposable subscription;

    public Interactor(Scheduler jobScheduler, Scheduler uiScheduler) {
        this.jobScheduler = jobScheduler;
        this.uiScheduler = uiScheduler;
        this.subscription = new CompositeDisposable();
    }

    protected abstract Flowable<RESPONSE_DATA> buildFlowable(REQUEST_DATA requestData);

    public void execute(REQUEST_DATA requestData, DisposableSubscriber<RESPONSE_DATA> subscriber) {
        Preconditions.checkNotNull(subscriber);
        Disposable subscription = buildFlowable(requestData)
                .subscribeOn(jobScheduler)
                .observeOn(uiScheduler)
                .subscribeWith(subscriber);
        this.subscription.add(subscription);
    }

    public boolean isUnsubscribed() {
        return subscription.isDisposed();
    }

    public void unsubscribe() {
        if (!isUnsubscribed()) {
            // clear disposes the tracked subscriptions but leaves the container usable, so execute
            // still works after unsubscribe.
            this.subscription.clear();
        }
    }

    protected Scheduler getJobScheduler() {
        return jobScheduler;
    }
}
