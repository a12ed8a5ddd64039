/*
 * Saved view state that carries, besides the parent state, a map of named Bundles. writeToParcel
 * writes the count, then the keys, then the bundles, and the private Parcel constructor reads them
 * back in that same order.
 */
package app.state;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.collection.SimpleArrayMap;
import androidx.customview.view.AbsSavedState;

public class ExtendableSavedState extends AbsSavedState {
	/**
	 * Starts empty for a new state, or is filled from the keys and bundles read from a parcel.
	 */
	public final SimpleArrayMap<String, Bundle> states;

	public ExtendableSavedState(Parcelable superState) {
		super(superState);
		this.states = new SimpleArrayMap<>();
	}

	private ExtendableSavedState(Parcel in, ClassLoader loader) {
		super(in, loader);
		// Both arrays are sized from the count first, because readStringArray and readTypedArray
		// fill arrays of the length already given.
		int N = in.readInt();
		String[] keys = new String[N];
		in.readStringArray(keys);
		Bundle[] bundles = new Bundle[N];
		in.readTypedArray(bundles, Bundle.CREATOR);
		this.states = new SimpleArrayMap<>(N);
		for (int i = 0; i < N; i++) {
			states.put(keys[i], bundles[i]);
		}
	}

	/**
	 * The ClassLoader form passes the loader to the parent state; the plain form passes null.
	 */
	public static final Parcelable.Creator<ExtendableSavedState> CREATOR = new Parcelable.ClassLoaderCreator<ExtendableSavedState>() {

		@Override
		public ExtendableSavedState createFromParcel(Parcel in) {
			return new ExtendableSavedState(in, null);
		}

		@Override
		public ExtendableSavedState createFromParcel(Parcel in, ClassLoader loader) {
			return new ExtendableSavedState(in, loader);
		}

		@Override
		public ExtendableSavedState[] newArray(int size) {
			return new ExtendableSavedState[size];
		}
	};

	@Override
	public String toString() {
		return "ExtendableSavedState{" + Integer.toHexString(System.identityHashCode(this)) + " states=" + states + "}";
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		final int N = states.size();
		dest.writeInt(N);
		String[] keys = new String[N];
		Bundle[] bundles = new Bundle[N];
		for (int i = 0; i < N; i++) {
			keys[i] = states.keyAt(i);
			bundles[i] = states.valueAt(i);
		}
		dest.writeStringArray(keys);
		dest.writeTypedArray(bundles, 0);
	}
}
