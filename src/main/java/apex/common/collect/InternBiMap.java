/*
 * Keeps a two-way mapping whose entries are created on demand and released by the garbage
 * collector. Both directions are WeakHashMaps with WeakReference values, so neither side holds the
 * other strongly. A get on either view returns a live counterpart or computes one with the
 * supplied function, then records the reverse link only if none is live. forcePut overwrites both
 * directions, and the inverse view shares the maps and locks on the outer instance.
 */
package apex.common.collect;

import com.google.common.collect.BiMap;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;

public final class InternBiMap<L,R> extends AbstractMap<L, R> implements BiMap<L, R> {
	private final Map<L, WeakReference<R>> leftToRight;
	private final Map<R, WeakReference<L>> rightToLeft;
	private final Function<L,R> createRightFromLeft;
	private final Function<R,L> createLeftFromRight;
	private final Inverse inverse;
	
	/**
	 * Reads and writes the same two maps with the roles swapped, taking the outer instance's lock
	 * so that the two views exclude each other.
	 */
	private class Inverse extends AbstractMap<R,L> implements BiMap<R,L>{
		@Override
		public L forcePut(R key, L value){
			synchronized(InternBiMap.this){
				leftToRight.put(value, new WeakReference<>(key));
				return Optional.ofNullable(rightToLeft.put(key, new WeakReference<>(value))).map(Reference::get).orElse(null);				
			}
		}

		@Override
		public Set<L> values() {
			return leftToRight.keySet();
		}

		@Override
		public BiMap<L, R> inverse() {
			return InternBiMap.this;
		}

		@Override
		public Set<Entry<R, L>> entrySet() {
			// Builds a new snapshot set on each call; a value whose referent was already collected
			// appears as null.
			return rightToLeft.entrySet().stream().map(e -> new SimpleEntry<R,L>(e.getKey(), e.getValue().get())).collect(Collectors.toSet());
		}

		@Override
		@SuppressWarnings("unchecked")
		public L get(Object k) {
			synchronized(InternBiMap.this){
				L inverseReturn = InternBiMap.get(rightToLeft, (R) k, createLeftFromRight);
				InternBiMap.put(leftToRight, inverseReturn, (R) k);
				return inverseReturn;
			}
		}

		@Override
		public boolean containsKey(Object key) {
			synchronized(InternBiMap.this){
				return rightToLeft.containsKey(key);
			}
		}
		
		@Override
		public boolean containsValue(Object value) {
			return inverse().containsKey(value);
		}

		@Override
		public boolean isEmpty() {
			return InternBiMap.this.isEmpty();
		}

		@Override
		public int size() {
			return InternBiMap.this.size();
		}
		
	}
	
	private InternBiMap(Function<L,R> createRightFromLeft, Function<R,L> createLeftFromRight){
		leftToRight = new WeakHashMap<>();
		rightToLeft = new WeakHashMap<>();
		inverse = new Inverse();
		this.createRightFromLeft = createRightFromLeft;
		this.createLeftFromRight = createLeftFromRight;
	}
	
	public static <K,V> InternBiMap<K,V> create(Function<K,V> createRightFromLeft, Function<V,K> createLeftFromRight){
		return new InternBiMap<>(createRightFromLeft, createLeftFromRight);
	}
	
	/**
	 * Returns the live referent when there is one; otherwise, whether the key is new or its
	 * reference was cleared, calls the supplier and stores a fresh weak reference to its result.
	 */
	private static <K,V> V get(Map<K, WeakReference<V>> map, K key, Function<K,V> supplier){
		WeakReference<V> ref = map.get(key);
		if(ref != null){
			V value = ref.get();
			if(value != null){
				return value;
			}
		}
		V value = supplier.apply(key);
		map.put(key, new WeakReference<>(value));
		return value;
	}
	
	// Keeps an existing live mapping; only stores when absent or collected
	private static <K,V> void put(Map<K, WeakReference<V>> map, K key, V value){
		WeakReference<V> ref = map.get(key);
		if(ref != null){
			V v = ref.get();
			if(v != null){
				return;
			}
		}
		map.put(key, new WeakReference<>(value));
	}
	
	@Override
	public int size() {
		synchronized(this){
			// The size check runs only when assertions are enabled.
			assert leftToRight.size() == rightToLeft.size() : "size mismatch on bimap";
			return leftToRight.size();
		}
	}

	@Override
	public R forcePut(L key, R value) {
		synchronized(this){
			// Writes the reverse link first, then the forward one, and returns the replaced value,
			// or null if there was none or it was already collected.
			rightToLeft.put(value, new WeakReference<>(key));
			return Optional.ofNullable(leftToRight.put(key, new WeakReference<>(value))).map(Reference::get).orElse(null);		
		}
	}
	
	public R computeValue(L key){
		return createRightFromLeft.apply(key);
	}
	
	public L computeKey(R value){
		return createLeftFromRight.apply(value);
	}

	@Override
	public boolean isEmpty(){
		assert leftToRight.size() == rightToLeft.size() : "size mismatch on bimap";
		return leftToRight.isEmpty();
	}
	
	@Override
	public Set<Entry<L, R>> entrySet() {
		return leftToRight.entrySet().stream().map(e -> new SimpleEntry<L,R>(e.getKey(), e.getValue().get())).collect(Collectors.toSet());
	}

	@Override
	@SuppressWarnings("unchecked")
	public R get(Object k) {
		synchronized(this){
			// Fetches or computes the value first, then links it back to the key unless the value
			// already has a live key; for example, if the function maps "a" to a value already
			// linked to another key, that earlier link is kept.
			R mapReturn = get(leftToRight, (L) k, createRightFromLeft);
			put(rightToLeft, mapReturn, (L) k);
			return mapReturn;
		}
	}

	@Override
	public boolean containsKey(Object key) {
		synchronized(this){
			return leftToRight.containsKey(key);
		}
	}

	@Override
	public boolean containsValue(Object value) {
		return this.inverse().containsKey(value);
	}

	@Override
	public Set<R> values() {
		return rightToLeft.keySet();
	}

	@Override
	public BiMap<R, L> inverse() {
		return inverse;
	}
	
}
