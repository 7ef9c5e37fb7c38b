package com.zenrirex.app;

import com.zenrirex.app.managed.ManagedFragment;

/**
 * A screen that only holds other screens as child fragments; the testing report lists its
 * children in its place.
 */
public abstract class ContainerFragment extends ManagedFragment {
}
