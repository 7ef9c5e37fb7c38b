package com.zenrirex.app.managed;

/**
 * A component whose set-up hooks are told whether its state is new or restored.
 */
public interface ManagedComponent {

    class State {
        /**
         * True when the component's views were kept from an earlier load and already set up.
         */
        public final boolean restored;

        public State(boolean restored) {
            this.restored = restored;
        }
    }
}
