package com.garneria.event;

import com.garneria.gentest.Hooks;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Manages the dispatching of events. Allows events to be registered and published. 
 * <P>
 * All events are consumed by a single thread, so events are processed <I>sequentially</I>
 * over all event publishers.
 */
public final class EventDispatcher extends Thread {
	
	/** The singleton instance. */
	private static EventDispatcher instance;
	
	/** The list of references to the event dispatcher. Used to manage safe closing */
	private static Vector references;
	
	/** The "waiting" flag indicates whether the dispatcher is sleeping waiting for an event. */
	private boolean waiting = false;
	
	/** The "ignore next wait" flag allows us to deal with the case where we notify the thread to wake up,
	  * then the thread goes to sleep to wait for the next ask.
	  */
	private boolean ignoreNextWait = false;

	/** The closed flag shows is the event dispatcher has been closed down */
	private boolean closed = false;
	
	/** The hashTable associating event specifications. */
	private Hashtable eventHandlers;
	
	/** The queue of waiting events. */
	private Vector eventQueue;
	
	/** The list of listeners that don't have an EventSpec to go with them, yet. */
	private Vector orphanListeners;

	/**
	 * Constructor for EventDispatcher. This should not be instantiated outside 
	 * the class. Rather, a single instance should be created via getInstance().
	 */
	protected EventDispatcher() {
		eventHandlers = new Hashtable();
		eventQueue = new Vector();
		
		super.start();
	}
	
	/**
	 * Get EventDispatcher instance. This is a singleton instance.
	 *
	 * @return The EventDispatcher instance.
	 */
	public static synchronized EventDispatcher getInstance() {
		if (instance == null)
			instance = new EventDispatcher();
		
		return instance;
	}
	
	/**
	 * Register a reference to the event dispatcher.
	 * 
	 * @param parent the object registering the use of the EventDispatcher
	 */
	public static void init(Object parent) {
		if (references == null)
			references = new Vector();
		references.add(parent);
		
		if (instance == null)
			instance = new EventDispatcher();
	}
	
	/**
	 * Close the event dispatcher.
	 * <P>
	 * calling this when a specific instance class wants to terminate. When all known
	 * references are closed, then the thread will terminate.
	 * 
	 * @param parent the object closing the event dispatcher.
	 */
	public void close(Object parent) {
		Hooks.getInstance().i("Closing EventDispatcher for " + parent.getClass().getName());
		references.remove(parent);
		
		if (references.size() == 0) {
			Hooks.getInstance().v("Shutting down event dispatcher");
			closed = true;
			
			synchronized(this) {
				if (waiting)
					notify();
				else
					ignoreNextWait = true;
			}
			
			
			Hooks.getInstance().v("Waiting for event dispatcher to complete");
			
			try {
				join();
			} catch (InterruptedException e) {
				Hooks.getInstance().e("Interrupted waiting for EventDispatcher to complete", e);
			}
			
			instance = null;
		
		}
	}
	
	/**
	 * Register an event type.
	 * <P>
	 * This should be performed before registering any event listeners.
	 *
	 * @param spec the event specification to be registered
	 */
	public synchronized void registerListenerType(EventSpec spec) {
		if (!eventHandlers.containsKey(spec)) {
			Hooks.getInstance().i("Registered EventSpec: " + spec.getClass().getName());
			eventHandlers.put(spec, new Vector());
			
			if (orphanListeners != null) {
				// Walk a copy, since entries are removed from the list while iterating
				Enumeration orphanEnum = ((Vector)orphanListeners.clone()).elements();
				GenericListener next;
				
				while (orphanEnum.hasMoreElements()) {
					next = (GenericListener)orphanEnum.nextElement();
					orphanListeners.remove(next);
					registerEventListener(next);
				}
				
				if (orphanListeners.size() == 0)
					orphanListeners = null;
			}
		}
	}
	
	/**
	 * Register the listener for any matching events.
	 * <P>
	 * It is possible for a single listener to listen extensively to multiple EventSpecs,
	 * and any specific implementation of a single EventSpec type. 
	 *
	 * @param listener the listener
	 */
	public synchronized void registerEventListener(GenericListener listener) {
		Enumeration specs = eventHandlers.keys();
		EventSpec check;
		Vector specListeners;
		boolean handled = false;
		
		while (specs.hasMoreElements()) {
			check = (EventSpec)specs.nextElement();
			
			if (check.canHandleEvents(listener)) {
				Hooks.getInstance().i("Registered listener for " + 
						check.getClass().getName() + "(" + listener.getClass().getName() + ")");
				specListeners = (Vector)eventHandlers.get(check);
				
				// No point double adding
				if (!specListeners.contains(listener))
					specListeners.add(listener);
				
				handled = true;
			}
		}
		
		if (!handled) {
			// The specification for this listener hasn't been registered, yet - add it to
			// the "orphan" list, and we'll register it once a new event specification is
			// registered, checking again via canHandleEvents.
			if (orphanListeners == null)
				orphanListeners = new Vector();
			if (!orphanListeners.contains(listener))
				orphanListeners.add(listener);
		}
	}
	
	/**
	 * Remove the listener from all matching event specifications. This is required when
	 * the listener is permanently (or temporarily) removed from the services it wants
	 * to listen for. 
	 * 
	 * @param listener the listener to deregister
	 */
	public synchronized void deregisterEventLister(GenericListener listener) {
		Enumeration specs = eventHandlers.keys();
		EventSpec check;
		Vector specListeners;
		
		while (specs.hasMoreElements()) {
			check = (EventSpec)specs.nextElement();
			
			if (check.canHandleEvents(listener)) {
				Hooks.getInstance().i("Deregistered listener for " + 
						check.getClass().getName() + "(" + listener.getClass().getName() + ")");
				specListeners = (Vector)eventHandlers.get(check);
				
				// Only should exist once. But don't be paranoid.
				if (specListeners.contains(listener))
					specListeners.remove(listener);
			}
		}
		
		if (orphanListeners != null) {
			if (orphanListeners.contains(listener))
				orphanListeners.remove(listener);
			
			if (orphanListeners.size() == 0)
				orphanListeners = null;
		}
	}

	/**
	 * Add a new event to the event queue. 
	 * <P>
	 * This will be delivered to all listeners in the order in which it was added.
	 * 
	 * @param spec the event specification of the event to add.
	 * @param vars the key/value pairs defining the event, appropriate to the specification
	 */
	public synchronized void dispatchEvent(EventSpec spec, Hashtable vars) {
		Hooks.getInstance().v("Dispatch event: " + spec.getClass().getName() + "(" + vars.toString() + ")");
		eventQueue.add(this.new QueuedEvent(spec, vars));
		
		// Wake the thread if it is waiting; otherwise make it skip its next wait
		if (waiting)
			notify();
		else
			ignoreNextWait = true;
	}
	
    public void run() {
    	QueuedEvent next;
    	EventSpec dispatcher; 
    	Vector listeners;
    	GenericListener listener;
    	Hooks.getInstance().i("EventDispatcher thread started");
    	
    	while (!closed) {    	
    		// Cycle through the event queue
    		while (eventQueue.size() > 0) {
    			synchronized (this) {
    				// Get first event (FIFO). First element is the oldest one queued. 
    				next = (QueuedEvent)eventQueue.firstElement();
    			}
    			
    			dispatcher = next.getGenerator();
    			if (eventHandlers.containsKey(dispatcher)) {
    	       		Hooks.getInstance().i("Dispatching event: " + dispatcher.getClass().getName() + "(" + next.getVariables() + ")");
    				listeners = (Vector)eventHandlers.get(dispatcher);
					for (int i = 0; i < listeners.size(); i++) {
						listener = (GenericListener)listeners.elementAt(i);
						Hooks.getInstance().v("Dispatching event to " + listener.getListenerName());
						dispatcher.dispatchToListener(listener, next.getVariables());
					}
					
    			} else {
    				Hooks.getInstance().w("Event dispatched by an unrecognised EventSpec: " + dispatcher.getClass().getName() + "(" + next.getVariables().toString() + ")");
    			}
    			
    			// NOTE: We remove the event AFTER DISPATCH - ie. only once processed!
    			synchronized (this) {
    				eventQueue.remove(next);
    			}
    		}
    		
    		synchronized(this) {
    			if (!ignoreNextWait) {
    				waiting = true;
	    			
    				try {
    					wait();
    				} catch (InterruptedException interruptError) {
    					// The loop re-checks the closed flag, so this is harmless.
    					Hooks.getInstance().e("EventDispatcher wait interrupted", interruptError);
    				}
    				waiting = false;
    			} else {
    				ignoreNextWait = false;
    			}
    		}
    	}
    	
    	Hooks.getInstance().i("EventDispatcher thread completed");
    }
	
    /**
     * Private class to hold a queued event, until it can be processed.
     */
    private final class QueuedEvent {
    	
    	/** The generator. */
    	private EventSpec generator;
    	
    	/** The variables. */
    	private Hashtable variables;
    	
    	/**
		 * Instantiates a new queued event.
		 *
		 * @param generator the generator
		 * @param variables the variables
		 */
		public QueuedEvent(EventSpec generator, Hashtable variables) {
    		this.generator = generator;
    		this.variables = variables;
    	}

		/**
		 * Gets the generator.
		 *
		 * @return the generator
		 */
		public EventSpec getGenerator() {
			return generator;
		}

		/**
		 * Gets the variables.
		 *
		 * @return the variables
		 */
		public Hashtable getVariables() {
			return variables;
		}
    }
}
