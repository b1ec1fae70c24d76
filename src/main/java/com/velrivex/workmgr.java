/*
 * Calls the three datamgr syncs in sequence on WorkManager's worker thread. It ignores their
 * results and returns success every time, so WorkManager never sees a failure to retry.
 */
package com.velrivex;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

// The periodic sync that datamgr.setActivity enqueues: configure, user status and questions.
public class workmgr extends Worker {
    public workmgr(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        datamgr.getInstance().sync_configure();
        datamgr.getInstance().query_userstatus();
        datamgr.getInstance().update_question();
        return Result.success();
    }
}
