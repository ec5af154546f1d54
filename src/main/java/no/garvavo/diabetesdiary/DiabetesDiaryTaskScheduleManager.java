/*
 * Runs callables on one background thread, either once or repeatedly at a fixed rate in
 * milliseconds. addPeriodicTask only puts the task in a shared list. start() creates the executor
 * and a rescheduler that gives a future to every listed task that lacks one. stop() cancels the
 * rescheduler and every task, which empties the list, and shuts the executor down.
 */
package no.garvavo.diabetesdiary;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class DiabetesDiaryTaskScheduleManager {
	
	private ScheduledExecutorService mExecutorService;
	private boolean mStarted = false;
	private ScheduledFuture<?> mTaskScheduler;
	/**
	 * Iterating this synchronized list still needs its lock held, as checkAndScheduleTasks does.
	 */
	private List<PeriodicTask> mPeriodicTaskList = Collections.synchronizedList(new ArrayList<PeriodicTask>());
	
	/**
	 * The task gets a future only at the next start() call or rescheduler pass, up to 60 seconds
	 * later.
	 */
	public PeriodicTask addPeriodicTask(Callable<Object> callable, long rate, Date startTime) {
		PeriodicTask task = new PeriodicTask(callable, rate, startTime);
		mPeriodicTaskList.add(task);
		return task;
	}

	public boolean removePeriodicTask(PeriodicTask task) {
		boolean removed = mPeriodicTaskList.remove(task);
		task.cancelTask();
		return removed;
	}
	
	private synchronized void checkAndScheduleTasks() {
		synchronized (mPeriodicTaskList) {
		for (PeriodicTask runnableInfo : mPeriodicTaskList) {
			// A non-null future marks a task as already scheduled, so later passes never schedule
			// it twice.
			if (runnableInfo.mScheduledTask == null) {
				long presentTime = new Date().getTime();
				long scheduleDelay = runnableInfo.mStartTime.getTime() - presentTime;
				// A start time now or in the past becomes a 2000 ms delay. A start 5 s ago
				// therefore first runs 2 s from now.
				if (scheduleDelay <= 0) {
					scheduleDelay = 2000;
				}
				Runnable task = new DoPeriodicTasksRunnable(runnableInfo);
				
				if (Math.abs(runnableInfo.mRate) > 0) 
					runnableInfo.mScheduledTask = mExecutorService.scheduleAtFixedRate(task, scheduleDelay, runnableInfo.mRate, TimeUnit.MILLISECONDS);
				else
					runnableInfo.mScheduledTask = mExecutorService.schedule(task, scheduleDelay, TimeUnit.MILLISECONDS);
			}
		}
		}
	}
	
	public synchronized void start() {
		if (mStarted == false) {
			mStarted = true;
			mExecutorService = Executors.newSingleThreadScheduledExecutor();
			TaskReschedulerRunnable rescheduler = new TaskReschedulerRunnable();
			// The rescheduler shares the single executor thread with the tasks, so no two runs
			// overlap.
			mTaskScheduler = mExecutorService.scheduleAtFixedRate(rescheduler, 0, 60, TimeUnit.SECONDS);
		}
		checkAndScheduleTasks();
	}
	
	public synchronized void stop() {
		if (mStarted) {
			mStarted = false;
			if (mTaskScheduler != null) { 
				mTaskScheduler.cancel(true);
			}
			// cancelTask() removes the task from the list, so iterate over a copy
			for (PeriodicTask runnableInfo : new ArrayList<PeriodicTask>(mPeriodicTaskList)) {
				runnableInfo.cancelTask();
			}
			mExecutorService.shutdown();
			mExecutorService = null;
		}
	}
	
	private class TaskReschedulerRunnable implements Runnable {
		@Override
		public void run() {
			checkAndScheduleTasks();
		}		
	}
	
	private class DoPeriodicTasksRunnable implements Runnable {
		
		PeriodicTask mPeriodicTask;
		
		public DoPeriodicTasksRunnable(PeriodicTask task) {
			mPeriodicTask = task;
		}
		
		@Override
		public void run() {
			try {
				// The result is kept in the volatile retObject for other threads. An exception is
				// only printed, so one failed run does not stop a fixed-rate task.
				mPeriodicTask.retObject = mPeriodicTask.mCallable.call();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}		
	}
	
	public class PeriodicTask {
		
		ScheduledFuture<?> mScheduledTask;
		Callable<Object> mCallable;
		long mRate;
		Date mStartTime;
		volatile Object retObject;
		
		public PeriodicTask(Callable<Object> callable, long rate, Date startTime) {
			mCallable = callable;
			mRate = rate;
			mStartTime = startTime;
		}
		
		/**
		 * cancel(false) lets a run already in progress finish.
		 */
		public void cancelTask() {
			mPeriodicTaskList.remove(this);
			if (mScheduledTask != null)
				mScheduledTask.cancel(false);
		}
	}

}
