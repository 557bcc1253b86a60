/*
 * Reads the current access category from data byte 3 of a terminal message and exposes it through
 * GetCurrentAccessLevel.
 */
package com.garneria.messaging.terminal.dmr.fromterminal;

import com.garneria.messaging.terminal.dmr.IncomingTerminalMessages;

public class AccessLevel extends FromTerminalMessage {

	public enum Category {
		Application,
		User,
		SolutionProvider
	}
	
	//Current category
	private Category cat;

	
	
	public Category GetCurrentAccessLevel()
	{
		return cat;
	}
	
	
	
	public AccessLevel(IncomingTerminalMessages msg) {
		super(msg);
	}

	@Override
	public void ParseMessageData() {
        // Values other than 0, 1 and 2 leave cat null, yet RequiredInfo is still added.
        int category = parsedMessage.GetData()[3];
        
        switch(category) {
            case 0x00:
                cat = Category.Application;
                break;
            case 0x01:
            	cat = Category.User;
                break;
            case 0x02:
            	cat = Category.SolutionProvider;
                break;
        }
        
    	msgActions.add(Action.RequiredInfo);
	}

}
