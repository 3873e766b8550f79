// Stand-in for the state enum of the bot-defence SDK (com.apiguard3), which is not available to this build.
package com.apiguard3;

/**
 * States of the shared {@link APIGuard} instance.
 */
public enum AGState {
    APIGuardStateUninitialized,
    APIGuardStateReady,
    APIGuardStateFailed
}
