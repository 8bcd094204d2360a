package com.renbenor.androidclient.util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Command manager is an helper class that allows the user to register and unregister
 * listeners to a command and fire the commands on all the listeners.
 * 
 */
public class CommandManager {
	
	/**
	 * Commands in this set fire without the per-listener verbose log lines.
	 */
	public static Set<CommandManager.Commands> sDoNotLogSet = new HashSet<CommandManager.Commands>(Arrays.asList(CommandManager.Commands.NotifyNewVideoPostion));
	
	/**
	 * List of commands in the application.
	 */
	public enum Commands {
		/**
		 * Ordinals index mCommandListeners. The array is sized from values(), so adding a constant
		 * needs no other change here.
		 */
		SeekVideo,
		NotifyNewVideoPostion,
		VideoPlayerSizeChanged,
		UserUIAction,
		PausePlayback,
		SeekStarted
	}

	private static CommandManager sInstance;

	/**
	 * Array containing a command list for all the commands used in the application,
	 * indexed by the command's ordinal.
	 */
	private CommandList[] mCommandListeners;
	
	/**
	 * Constructor
	 */
	public CommandManager()
	{
		// One slot per command, filled lazily by registerCommandListener. A null slot means no
		// listener was ever registered for that command.
		mCommandListeners = new CommandList[Commands.values().length];
	}
	
	/**
	 * @return The command manage singleton instance
	 */
	public synchronized static CommandManager instance()
	{
		// The method is synchronized so only one singleton is created. The constructor is public,
		// so separate instances can still exist.
		if (sInstance == null) {
			sInstance = new CommandManager();
		}
		
		return sInstance;
	}
	
	/**
	 * Fires a command 
	 * 
	 * @param command Command to be fired.
	 * @return True if at least one listener was fired, 
	 * false if there is no listeners for the passed in command.
	 * @throws RenbenorException 
	 */
	public boolean fireCommand(Commands command) throws RenbenorException{
		// All the shorter overloads fire synchronously, so listeners have run before the call
		// returns.
		return fireCommand(command, null, null, true);
	}
	
	/**
	 * Fires a command with parameter
	 * 
	 * @param command Command to be fired.
	 * @param param1	 Parameter to pass on to the command listener
	 * @return True if at least one listener was fired, 
	 * false if there is no listeners for the passed in command.
	 * @throws RenbenorException 
	 */
	public boolean fireCommand(Commands command, Object param1) throws RenbenorException{
		return fireCommand(command, param1, null, true);
	}
	
	/**
	 * Fires a command with 2 parameters
	 * 
	 * @param command Command to be fired.
	 * @param param1 First parameter to pass on to the command listener.
	 * @param param2 Second parameter to pass on to the command listener.
	 * @return True if at least one listener was fired, 
	 * false if there is no listeners for the passed in command.
	 * @throws RenbenorException 
	 */
	public boolean fireCommand(Commands command, Object param1, Object param2) throws RenbenorException{
		return fireCommand(command, param1, param2, true);
	}
	
	/**
	 * Fires a command
	 * @param command Command to be fired.
	 * @param param1 First parameter to pass on to the command listener.
	 * @param param2 Second parameter to pass on to the command listener.
	 * @param isSynchronous Whether the listeners are called directly instead of being posted to a handler
	 * @return True if at least one listener was fired, 
	 * false if there is no listeners for the passed in command.
	 * @throws RenbenorException 
	 */
	public boolean fireCommand(Commands command, Object param1, Object param2, boolean isSynchronous) throws RenbenorException {		
		// The command lists are gone once cleanup() has been called
		if (mCommandListeners == null) {
			// After cleanup every fire returns false instead of throwing.
			return false;
		}
		
		CommandList commandList = mCommandListeners[command.ordinal()];
		if (commandList == null) {
			return false;
		}
		
		return commandList.fireCommands(param1, param2, isSynchronous);
	}
	
	/**
	 * Register a command listener to this command
	 * @param command Command to be registered.
	 * @param listener Command listener to be added to this command.
	 * @return true if the command was successfully registered, false otherwise.
	 */
	public boolean registerCommandListener(Commands command, ICommandListener listener) {		
		// The command lists are gone once cleanup() has been called
		if (mCommandListeners == null) {
			return false;
		}
		
		// A list is created on the first registration and kept even when all of its listeners are
		// later removed.
		CommandList commandList = mCommandListeners[command.ordinal()];
		if(commandList == null) {
			commandList = new CommandList(command);
			mCommandListeners[command.ordinal()] = commandList;
		}
		
		// Returns false when this listener is already registered for the command.
		return commandList.addCommand(listener);
	}
	
	/**
	 * Register a list of commands to a command listener 
	 * @param commands List of commands to register.
	 * @param listener Command listener to be added to this command.
	 */
	public void registerCommandListeners(Commands commands[], ICommandListener listener) {
		// Register the command in all the passed in commands list
		for (Commands command : commands) {
			// Results are ignored, so a duplicate for one command does not stop registration for
			// the others.
			this.registerCommandListener(command, listener);
		}
	}
	
	/**
	 * Unregister a command listener from this command 
	 * @param command Command to be unregistered.
	 * @param listener Command listener to be removed to this command.
	 * @return true if the command was successfully unregistered, false otherwise.
	 */
	public boolean unregisterCommandListener(Commands command, ICommandListener listener) {
		// The command lists are gone once cleanup() has been called
		if (mCommandListeners == null) {
			return false;
		}
		
		CommandList commandList = mCommandListeners[command.ordinal()];
		if (commandList == null) {
			return false;
		}
		return commandList.removeCommand(listener);
	}
	
	/**
	 * Unregister a list of commands from a command listener 
	 * @param commands List of commands to unregister.
	 * @param listener Command listener to be removed from these commands.
	 */
	public void unregisterCommandListeners(Commands[] commands, ICommandListener listener) {
		for (Commands command : commands) {
			this.unregisterCommandListener(command, listener);
		}
	}
	
	/**
	 * Fires a command synchronously.
	 * @param command Command to be fired.
	 * @param param1 First parameter to pass on to the command listener.
	 * @param param2 Second parameter to pass on to the command listener.
	 * @return True if at least one listener was fired
	 * @throws RenbenorException 
	 */
	public boolean fireSynchronousCommand(Commands command, Object param1, Object param2)  throws RenbenorException {
		// Same as the four-argument fireCommand with isSynchronous set to true.
		return this.fireCommand(command, param1, param2, true); 
	}
	
	/**
	 * Do all the cleanup necessary to cleanly exit the application
	 */
	public void cleanup() {
		// Do cleanup of all the command list
		for (CommandList commandList : mCommandListeners) {
			// Each list removes its pending posted runnables. Afterwards registration and firing
			// return false, but the singleton itself stays in place.
			if (commandList != null) {
				commandList.cleanup();
			}
		}
		
		// Remove the collection of command list
		mCommandListeners = null;
	}
}
