package com.renbenor.androidclient.util;

import android.os.Handler;

import com.renbenor.androidclient.activity.ActivityBase;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Class representing a list of listeners for a specific command.
 */
public class CommandList {
	 private static final String LOG_TAG = "CommandList";
	 private final CommandManager.Commands mCommand;
	 /**
	  * A HashSet, so firing order is unspecified and duplicates are detected through equals and
	  * hashCode. It is created lazily on the first add.
	  */
	 private Set<ICommandListener> mCommandList;
	 private Handler mHandler;
	 private Runnable mTask;
	 /**
	  * Tracks posted runnables so that cleanup can remove the ones that have not yet run.
	  */
	 private HashSet<Runnable> mRunnableList;
	 
	 public CommandList(CommandManager.Commands command) {
		 this.mCommand = command;
		 
		 // We assume the running thread is the UI thread
		 if (mHandler == null) {
			 // Handler() binds to the Looper of the constructing thread, so asynchronous listeners
			 // run on that thread. Constructing on a thread without a Looper throws.
			 mHandler = new Handler();
			 mRunnableList = new HashSet<Runnable>();
		 }
	 }
	 
	 /**
	  * Add a new listener for this command.
	  * 
	  * @param command The new command to be added.
	  * @return true if the list changed due to this addition, false otherwise.
	  */
	 public synchronized boolean addCommand(ICommandListener command) {
		 if (ActivityBase.getAppContext() != null) {
			 RenbenorLogger.instance().d(LOG_TAG, "Command listener %s is added for command %s", command.getClass().getSimpleName(), mCommand.toString());
		 }
		 
		 if (mCommandList == null) {
			 // Use a hash set to avoid duplicate entries
			 mCommandList = new HashSet<ICommandListener>();
		 }
		 
		 if (!mCommandList.contains(command)) {
			 mCommandList.add(command);
			 return true;
		 } else {
			 RenbenorLogger.instance().v(LOG_TAG, "Command listener %s is already added for command %s", command.getClass().getSimpleName(), mCommand.toString());
			 return false;
		 }
	 }
	 
	 /**
	  * Remove a command listener.
	  * 
	  * @param command The command listener to be removed.
	  * @return true if the list changed due to this removal, false otherwise.
	  */
	 public synchronized boolean removeCommand(ICommandListener command) {
		 if (mCommandList == null) {
			 return false;
		 }
		 
		 RenbenorLogger.instance().v(LOG_TAG, "Command listener %s is removed from the command list for command %s", command.getClass().getSimpleName(), mCommand);
		 return mCommandList.remove(command);
	 }
	 
	 /**
	  * Fires all the commands in the command list
	  * @param param1 The first parameter to pass to the commands.
	  * @param param2 The second parameter to pass to the commands.
	  * @param isSynchronous Whether the listeners are called directly instead of being posted to the handler.
	  * @return true if one or more command listeners was fired, 
	  * false if no listeners were fired for the specified command.
	 * @throws RenbenorException 
	  */
	 public synchronized boolean fireCommands(final Object param1, final Object param2, boolean isSynchronous) throws RenbenorException {
		 if (mCommandList == null || mCommandList.isEmpty()) {
			 if (ActivityBase.getAppContext() != null) {
				 RenbenorLogger.instance().d(LOG_TAG, "Firing coommand %s has no effect as there is no listener for the command", mCommand);
			 }
			 return false;
		 }
		 
		 // A copy, so a synchronous listener may register or unregister listeners while it runs.
		 for (final ICommandListener listener : new HashSet<ICommandListener>(mCommandList)) {
			 if (ActivityBase.getAppContext() != null && !CommandManager.sDoNotLogSet.contains(mCommand)) {
				if (param1 != null) {
					RenbenorLogger.instance().v(LOG_TAG, "Firing command %s on listener %s with argument %s", mCommand, listener.getClass().getName(), param1);
				} else {
					RenbenorLogger.instance().v(LOG_TAG, "Firing command %s on listener %s", mCommand, listener.getClass().getName());
				}
			 }
			 if(isSynchronous){
				 // Synchronous listeners run on the caller's thread inside this synchronized
				 // method. An exception from one listener stops the remaining listeners and
				 // propagates to the caller.
				 listener.processCommand(mCommand, param1, param2);
			 } else {
				 // Each listener gets its own runnable, and mTask only holds the latest one. Each
				 // runnable removes itself from mRunnableList when it runs.
				 mTask = new Runnable() {
					 @Override
					 public void run() {
						try {
							mRunnableList.remove(this);
							mTask = null;
							if (mHandler != null) {
								// Skipped once cleanup has released the handler.
								listener.processCommand(mCommand, param1, param2);
							}
						} catch (RenbenorException e) {
							e.processException();
						}
					 }
				 };
				 mRunnableList.add(mTask);
				 mHandler.post(mTask);
			 }
		 }
		 
		 return true;
	 }
	 
	 /**
      * Remove all pending runnables from the handler and release the handler.
      */
	 public synchronized void cleanup() {
		 // After cleanup, mHandler and mRunnableList are null, so this list must only be fired
		 // synchronously from then on.
		 Iterator<Runnable> iterator = mRunnableList.iterator();
		 while (iterator.hasNext()) {
			 mHandler.removeCallbacks(iterator.next());
		 }
		
		 mRunnableList = null;
		 mHandler = null;
	 }
}
