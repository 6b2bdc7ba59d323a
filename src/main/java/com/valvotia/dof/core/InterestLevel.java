package com.valvotia.dof.core;

/**
 * The levels of interest that may exist between two clients and any number of
 * objects.  Watch is the weakest and defines only that a client wants to receive
 * notifications of changes to some interfaces.  Activate gives a client Active
 * interest in those interfaces, meaning that the object can respond to invocations.
 * Connect specifies that the client intends to connect to an object, meaning
 * that it is has structural Connected interest at the core level.  Full
 * Connect specifies that the client want to exchange session and chat data
 * end-to-end without the core modifying or examining it at all.
 *
 */
public enum InterestLevel {
	/** The lowest interest level.  Used to listen for advertisements. */
	WATCH,

	/** Listen for advertisements and create Active connections that can invoke. */
	ACTIVATE,

	/** Adds Connected interest to the client implying connectivity of the client. */
	CONNECT,

	/** Uses a security session directly with client for Full Connected interest.  */
	FULLCONNECT
}
