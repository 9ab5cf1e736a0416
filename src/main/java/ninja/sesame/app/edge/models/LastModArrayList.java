/*
 * An ArrayList that records the wall-clock time in milliseconds when it is built and whenever one
 * of its overridden mutators is called, so callers can ask when it last changed. Each override
 * sets the stamp before delegating to ArrayList. The stamp therefore moves even when the call
 * changes nothing or throws, such as removing an absent object or adding at a bad index.
 */
package ninja.sesame.app.edge.models;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Keeps track of the last time it was modified
 */
public class LastModArrayList<T>
		extends ArrayList<T> {
	protected long lastModTime;

	public LastModArrayList() {
		super();

		updateLastModTime();
	}

	public LastModArrayList(int initialCapacity) {
		super(initialCapacity);

		updateLastModTime();
	}

	public LastModArrayList(Collection<? extends T> c) {
		super(c);

		updateLastModTime();
	}

	@Override
	public void add(int index, T object) {
		updateLastModTime();

		super.add(index, object);
	}

	@Override
	public boolean add(T object) {
		updateLastModTime();

		return super.add(object);
	}

	@Override
	public boolean addAll(Collection<? extends T> collection) {
		updateLastModTime();

		return super.addAll(collection);
	}

	@Override
	public boolean addAll(int index, Collection<? extends T> collection) {
		updateLastModTime();

		return super.addAll(index, collection);
	}

	@Override
	public void clear() {
		updateLastModTime();

		super.clear();
	}

	@Override
	public T remove(int index) {
		updateLastModTime();

		return super.remove(index);
	}

	@Override
	public boolean remove(Object object) {
		updateLastModTime();

		return super.remove(object);
	}

	@Override
	protected void removeRange(int fromIndex, int toIndex) {
		updateLastModTime();

		super.removeRange(fromIndex, toIndex);
	}

	@Override
	public T set(int index, T object) {
		updateLastModTime();

		return super.set(index, object);
	}

	/**
	 * trimToSize changes only capacity, not contents, yet it still counts as a modification.
	 */
	@Override
	public void trimToSize() {
		updateLastModTime();

		super.trimToSize();
	}

	@Override
	public boolean removeAll(Collection<?> collection) {
		updateLastModTime();

		return super.removeAll(collection);
	}

	/**
	 * Public, so code outside the list can set the stamp directly.
	 */
	public void updateLastModTime() {
		lastModTime = System.currentTimeMillis();
	}

	public long getLastModTime() {
		return lastModTime;
	}
}
