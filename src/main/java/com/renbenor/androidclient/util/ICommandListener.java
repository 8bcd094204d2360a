package com.renbenor.androidclient.util;

/**
 * Command listener interface
 * Defining the contract between commands and class listening to them.
 * 
 */
public interface ICommandListener {
	/**
	 * Process a command 
	 * @param command Command to be processed
	 * @param param1 Parameter associated with this command
	 * @param param2 Parameter associated with this command
	 * @return true if the command was processed by this listener, false otherwise.
	 * @throws RenbenorException 
	 */
	public boolean processCommand(CommandManager.Commands command, Object param1, Object param2) throws RenbenorException;
}
