/*
 * Turns the blocking deque into a stack: all four insertion methods push at the head, while take,
 * poll and remove still read from the head.
 */
package app.dialcode;

import android.annotation.SuppressLint;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

// Inserts every element at the head, so elements are taken in LIFO order.
@SuppressLint("NewApi")
public class LifoBlockingDeque<E> extends LinkedBlockingDeque<E> {

	private static final long serialVersionUID = -4854985351588039351L;

	public LifoBlockingDeque() {
		super();
	}

	@Override
	public boolean add(E e) {
		return super.offerFirst(e);
	}

	@Override
	public boolean offer(E e) {
		return super.offerFirst(e);
	}

	@Override
	public boolean offer(E e, long timeout, TimeUnit unit) throws InterruptedException {
		return super.offerFirst(e, timeout, unit);
	}

	@Override
	public void put(E e) throws InterruptedException {
		// With the default constructor the capacity is Integer.MAX_VALUE, so put does not wait in
		// practice.
		super.putFirst(e);
	}
}
