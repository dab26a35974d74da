/*
 * List that keeps at most maxInMemory values resident once it grows past that limit. When size
 * exceeds maxInMemory, each newly stored Serializable value is wrapped in a ValueHolder backed by
 * spillStore. spilledRefs is a ring of at most maxInMemory slots, and placing a ref in a slot
 * releases whatever ref held it before. get returns the value held by a ref, not the ref itself.
 * The list owns its spill store unless it came from the copy constructor; only an owned store is
 * released by release(). Serialization writes the unwrapped values and rebuilds the wrappers on
 * read.
 */
package com.valsalia.concurrent;

import com.valsalia.global.ByteUtils;
import com.valsalia.global.Owner;
import com.valsalia.global.ValueCodec;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.sql.SQLException;

public class ObjectList extends com.valsalia.global.ObjectList implements Cloneable, Serializable
{
	/**
	 * Each slot holds either the raw value or a SpillableRef wrapping it.
	 */
	protected transient Object[] elements;
	/**
	 * Ring of recently stored or read refs, indexed modulo maxInMemory.
	 */
	protected transient SpillableRef[] spilledRefs;

	private transient BufferConfig options;
	/**
	 * Set to Integer.MAX_VALUE when spilling is disabled, so canSpill can never be true.
	 */
	private transient int maxInMemory;
	private transient Owner owner;
	private transient SpillStore spillStore;
	/**
	 * False for lists built by the copy constructor, which share the source's store; release()
	 * then leaves that store alone.
	 */
	private transient boolean ownsSpillStore;
	
	protected void finalize() {
		release();
	}
	
	
	public void release(){
		options = null;
		if (elements != null){
			elements=null;
		}
		if (spilledRefs != null){
			spilledRefs=null;
		}
		if (ownsSpillStore){ 
			if (spillStore != null) {
				spillStore.release();
			}
		}
		spillStore = null;
		owner = null;
	}

	public ObjectList(int maxInMemory, Owner owner, BufferConfig options) {
		this(maxInMemory, owner, options, null);
	}

	public ObjectList(Owner owner, BufferConfig options) {
		this(options.maxInMemory, owner, options, null);
	}

	/**
	 * Takes the limit from the source's options rather than its current maxInMemory, and shares
	 * its spill store.
	 */
	public ObjectList(ObjectList list) {
		this(list.options.maxInMemory, list.owner, list.options, list.spillStore);
	}

	private ObjectList(int maxInMemory, Owner owner, BufferConfig options, SpillStore spillStore) {
		this.maxInMemory = maxInMemory;
		this.elements = new Object[5];
		this.spilledRefs = new SpillableRef[5];
		this.owner = owner;
		this.options = options;
		this.spillStore = spillStore;
		// With no store supplied, a disabled spill option lifts the limit; otherwise the list
		// creates and owns a fresh store.
		if (this.spillStore == null) {
			if (options.isSpillDisabled()) {
				this.maxInMemory = Integer.MAX_VALUE;
			} else {
				this.spillStore = new SpillStore(owner, options, false);
				this.ownsSpillStore = true;
			}
		}
	}

	/**
	 * Returns the index of the first element equal to the specified value
	 * (weak references are unwrapped before comparing), or -1 if there is none.
	 */
	public int indexOf(Object o) {
		for (int i = 0; i < size; i++) {
			Object val = (get(i) instanceof WeakReference) ? ((WeakReference) get(i)).get() : get(i);
			if (!ValueCodec.valuesEqual(val, o)) {
				continue;
			}
			return i;
		}
		return -1;
	}

	/**
	 * Returns the index of the last element equal to the specified value, or -1
	 * if there is none.
	 */
	public int lastIndexOf(Object o) {
		for (int i = size - 1; i >= 0; i--) {
			// Unlike indexOf, WeakReference elements are not unwrapped here.
			if (!ValueCodec.valuesEqual(o, get(i))) {
				continue;
			}
			return i;
		}
		return -1;
	}

	/**
	 * Returns a shallow copy of this <tt>ObjectList</tt> instance. (The elements
	 * themselves are not copied.)
	 * 
	 * @return a clone of this <tt>ObjectList</tt> instance.
	 */
	public Object clone() {
		// Creates a separate list with its own store. Values go through get and add, so spilled
		// values are unwrapped and wrapped anew once the copy passes the limit.
		ObjectList v = new ObjectList(maxInMemory, owner, options);
		for (int i = 0; i < size; i++){
			v.add(get(i));
		}
		return v;
	}

	/**
	 * Returns an array containing all of the elements in this list in the correct
	 * order.
	 */
	public Object[] toArray() {
		Object[] array = new Object[size];
		copyInto(array);
		return array;
	}

	/**
	 * Copies the objects to the target array. Does not check validity of target.
	 */
	public void copyInto(Object[] target) {
		for (int i = 0; i < size; i++) {
			target[i] = get(i);
		}
	}

	/**
	 * Returns the element at the specified position in this list.
	 * 
	 * @param index
	 *            index of element to return.
	 * @exception IndexOutOfBoundsException
	 *                index is out of range (index &lt; 0 || index &gt;= size()).
	 */
	public Object get(int index) {
		checkIndex(index);
		Object obj = elements[index];
		// Reading a spilled element puts its ref in slot index % maxInMemory and releases the
		// previous occupant. With maxInMemory 4, reading index 9 uses slot 1.
		if (obj instanceof SpillableRef) {
			int memoryIndex = index % maxInMemory;
			if (spilledRefs[memoryIndex] != obj) {
				if (spilledRefs[memoryIndex] != null) {
					spilledRefs[memoryIndex].release();
				}
				spilledRefs[memoryIndex] = (SpillableRef) obj;
			}
			obj = ((SpillableRef) obj).get();
		}
		return obj;
	}


	private boolean canSpill(Object value) {
		// Strictly greater: with maxInMemory 4, elements 0..4 stay raw and the sixth add, made at
		// size 5, is the first to be wrapped.
		return (size > maxInMemory && (value instanceof Serializable));
	}

	/**
	 * Replaces the element at the specified position in this list with the
	 * specified element.
	 * 
	 * @param index
	 *            index of element to replace.
	 * @param value
	 *            element to be stored at the specified position.
	 * @exception IndexOutOfBoundsException
	 *                index is out of range (index &lt; 0 || index &gt;= size()).
	 */
	public Object set(int index, Object value) {
		checkIndex(index);
		Object old = elements[index];
		// A value that is already a SpillableRef is stored as is; any other value gets a new
		// ValueHolder.
		if (canSpill(value)) {
			SpillableRef ref = null;
			if (value instanceof SpillableRef) {
				ref = (SpillableRef) value;
			} else {
				ref = new ValueHolder(value, spillStore);
				value = ref;
			}
			// The ring slot is chosen from size, not from index. With maxInMemory 4 and size 6,
			// slot 2 is used whichever index is replaced.
			int memoryIndex = size % maxInMemory;
			if (spilledRefs[memoryIndex] != null && spilledRefs[memoryIndex] != old && spilledRefs[memoryIndex] != ref) {
				spilledRefs[memoryIndex].release();
			}
			spilledRefs[memoryIndex] = ref;
		}
		elements[index] = value;
		// Returns the unwrapped old value without releasing its ref.
		return (old instanceof SpillableRef) ? ((SpillableRef) old).get() : old;
	}

	/**
	 * Same as set but returns nothing.
	 */
	public void assign(int index, Object value) {
		checkIndex(index);
		Object old = elements[index];
		if (canSpill(value)) {
			SpillableRef ref = null;
			if (value instanceof SpillableRef) {
				ref = (SpillableRef) value;
			} else {
				ref = new ValueHolder(value, spillStore);
				value = ref;
			}
			int memoryIndex = size % maxInMemory;
			if (spilledRefs[memoryIndex] != null && spilledRefs[memoryIndex] != old && spilledRefs[memoryIndex] != ref) {
				spilledRefs[memoryIndex].release();
			}
			spilledRefs[memoryIndex] = ref;
		}
		elements[index] = value;
	}

	/**
	 * Appends the specified element to the end of this list.
	 * 
	 * @param value
	 *            element to be appended to this list.
	 */
	public void add(Object value) {
		ensureCapacity(size + 1);
		if (canSpill(value)) {
			SpillableRef ref = null;
			if (value instanceof SpillableRef) {
				ref = (SpillableRef) value;
			} else {
				ref = new ValueHolder(value, spillStore);
				value = ref;
			}
			int memoryIndex = size % maxInMemory;
			// The slot's previous ref is released unless it is the ref being stored.
			if (spilledRefs[memoryIndex] != null && spilledRefs[memoryIndex] != ref) {
				spilledRefs[memoryIndex].release();
			}
			spilledRefs[memoryIndex] = ref;
		}
		elements[size++] = value;
	}

	/**
	 * Increases the capacity of this <tt>ObjectList</tt> instance, if necessary,
	 * to ensure that it can hold at least the number of elements specified by the
	 * minimum capacity argument.
	 * 
	 * @param minCapacity
	 *            the desired minimum capacity.
	 */
	protected void ensureCapacity(int minCapacity) {
		int oldCapacity = elements.length;
		if (minCapacity > oldCapacity) {
			// Grows by half plus one, e.g. capacity 5 becomes 8, then 13.
			int newCapacity = (oldCapacity * 3) / 2 + 1;
			if (newCapacity < minCapacity) {
				newCapacity = minCapacity;
			}
			elements = ByteUtils.resize(elements, 0, size, newCapacity);
		}
		// spilledRefs grows on the same schedule but never beyond maxInMemory. With maxInMemory 10
		// it goes 5, 8, 10 and then stops, which covers every slot index below maxInMemory.
		if (minCapacity > spilledRefs.length && spilledRefs.length < maxInMemory) {
			int newCapacity = (spilledRefs.length * 3) / 2 + 1;
			if (newCapacity < minCapacity) {
				newCapacity = minCapacity;
			}
			if (newCapacity > maxInMemory) {
				newCapacity = maxInMemory;
			}
			spilledRefs = (SpillableRef[]) ByteUtils.resize(spilledRefs, 0, spilledRefs.length, newCapacity);
		}
	}

	/**
	 * Inserts the specified element at the specified position in this list. Shifts
	 * the element currently at that position (if any) and any subsequent elements
	 * to the right (adds one to their indices).
	 * 
	 * @param index
	 *            index at which the specified element is to be inserted.
	 * @param value
	 *            element to be inserted.
	 */
	public void insert(int index, Object value) {
		if (index > size || index < 0) {
			throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size);
		}
		ensureCapacity(size + 1);
		// Elements shift right before the new value is wrapped. Refs already in the ring keep
		// their slots although their indices move.
		System.arraycopy(elements, index, elements, index + 1, size - index);
		if (canSpill(value)) {
			SpillableRef ref = null;
			if (value instanceof SpillableRef) {
				ref = (SpillableRef) value;
			} else {
				ref = new ValueHolder(value, spillStore);
				value = ref;
			}
			int memoryIndex = size % maxInMemory;
			if (spilledRefs[memoryIndex] != null && spilledRefs[memoryIndex] != ref) {
				spilledRefs[memoryIndex].release();
			}
			spilledRefs[memoryIndex] = ref;
		}
		elements[index] = value;
		size++;
	}

	/**
	 * Removes the element at the specified position in this list. Returns the
	 * element that was removed from the list. Shifts any subsequent elements to
	 * the left (subtracts one from their indices).
	 * 
	 * @param index
	 *            the index of the element to removed.
	 */
	public Object removeAt(int index) {
		checkIndex(index);
		Object oldValue = elements[index];
		int numMoved = size - index - 1;
		if (numMoved > 0) {
			System.arraycopy(elements, index + 1, elements, index, numMoved);
		}
		elements[--size] = null; // Let gc do its work

		// The removed ref is unwrapped for the caller but not released.
		return (oldValue instanceof SpillableRef) ? ((SpillableRef) oldValue).get() : oldValue;
	}

	/**
	 * Like removeAt but returns nothing; the removed ref is not released.
	 */
	public void removeDiscard(int index) {
		checkIndex(index);
		int numMoved = size - index - 1;
		if (numMoved > 0) {
			System.arraycopy(elements, index + 1, elements, index, numMoved);
		}
		elements[--size] = null; // Let gc do its work
	}

	/**
	 * Removes the first occurrence of the specified element in this list, If the
	 * list does not contain the element, it is unchanged.
	 * 
	 * @param o
	 *            element to be removed from this list, if present.
	 * @return true if the list contained the specified element.
	 */
	public boolean remove(Object o) {
		int index = indexOf(o);
		if (index < 0) {
			return false;
		}
		Object oldValue = elements[index];
		int numMoved = size - index - 1;
		if (numMoved > 0) {
			System.arraycopy(elements, index + 1, elements, index, numMoved);
		}

		elements[--size] = null; // Let gc do its work
		// Unlike removeAt, this path releases the removed element's ref.
		if (oldValue instanceof SpillableRef) {
			((SpillableRef) oldValue).release();
		}
		return true;
	}

	private void checkIndex(int index) {
		if (index >= size || index < 0) {
			throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size);
		}
	}

	/**
	 * Writes the in-memory limit and the elements to the stream.
	 */
	private synchronized void writeObject(ObjectOutputStream s) throws java.io.IOException {
		// toArray goes through get, so the stream holds the plain values, never the wrappers.
		s.writeInt(this.maxInMemory);
		s.writeObject(toArray());
	}

	/**
	 * Reads the in-memory limit and the elements from the stream and creates default options.
	 */
	private synchronized void readObject(ObjectInputStream s) throws java.io.IOException, ClassNotFoundException {
		// Rebuilds transient state with a default BufferConfig, a null owner and an owned store.
		// Re-adding each value wraps values past the limit again.
		this.maxInMemory = s.readInt();
		try {
			options = new BufferConfig(0, null, null, null);
		} catch (SQLException e) {
		}
		elements = new Object[5];
		spilledRefs = new SpillableRef[5];
		spillStore = new SpillStore(null, options, false);
		ownsSpillStore = true;
		Object[] values = (Object[]) s.readObject();
		for (int i = 0; i < values.length; i++) {
			add(values[i]);
		}
	}

	public void clear() {
		int oldSize = size;
		size = 0;
		// Entries are dropped without releasing any refs. Ring slots are cleared only up to the
		// ring's length.
		for (int i = 0; i < oldSize; i++) {
			elements[i] = null;
			if (i < spilledRefs.length) {
				spilledRefs[i] = null;
			}
		}
	}

	/**
	 * Removes from this List all of the elements whose index is between
	 * fromIndex, inclusive and toIndex, exclusive. Shifts any succeeding elements
	 * to the left (reduces their index). This call shortens the List by (toIndex -
	 * fromIndex) elements. (If toIndex==fromIndex, this operation has no effect.)
	 */
	public void removeRange(int fromIndex, int toIndex) {
		int newSize = size - (toIndex - fromIndex);
		int numMoved = size - toIndex;
		// Refs in the removed span are released before the tail shifts left over them.
		for (int i = 0; i < toIndex - fromIndex; i++) {
			if (elements[fromIndex + i] instanceof SpillableRef) {
				((SpillableRef) elements[fromIndex + i]).release();
			}
		}
		System.arraycopy(elements, toIndex, elements, fromIndex, numMoved);
		// Let gc do its work
		while (size != newSize) {
			elements[--size] = null;
		}
	}
}
