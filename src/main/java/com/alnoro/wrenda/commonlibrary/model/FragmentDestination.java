/*
 * An immutable value naming a Fragment class to show, with optional arguments and an optional
 * title. Its public final fields are set only by the constructor.
 */
package com.alnoro.wrenda.commonlibrary.model;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

public final class FragmentDestination {

    @NonNull public final Class<? extends Fragment> fragmentClass;

    @Nullable
    public final Bundle arguments;

    @Nullable
    public final String title;

    public FragmentDestination(@NonNull final Class<? extends Fragment> fragmentClass, @Nullable final Bundle arguments, @Nullable final String title) {
        this.fragmentClass = fragmentClass;
        this.arguments = arguments;
        this.title = title;
    }

}
