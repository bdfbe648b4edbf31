/*
 * Presents a head element followed by another collection as one read-only collection, without
 * copying; the tail is read live on each iteration and on each size call.
 */
package apex.common.collect;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;

final class SinglePrependCollection<T> extends AbstractCollection<T>{
	private final T head;
	private final Collection<? extends T> tail;
	
	SinglePrependCollection(T head, Collection<? extends T> tail){
		this.head = head;
		this.tail = tail;
		
	}
	
	@Override
	public Iterator<T> iterator() {
		final Iterator<? extends T> tailIterator = tail.iterator();
		
		return new Iterator<T>() {
			// Stays false until the head is returned, so hasNext is true even for an empty tail
			// until the first call to next.
			private boolean visitedHead;
			
			@Override
			public boolean hasNext() {
				return !visitedHead || tailIterator.hasNext();
			}
			
			@Override
			public T next() {
				if(!visitedHead){
					visitedHead = true;
					return SinglePrependCollection.this.head;
				}
				else if(tailIterator.hasNext()){
					return tailIterator.next();
				}
				else{
					throw new NoSuchElementException();
				}	
			}
		};
	}

	@Override
	public int size() {
		// Counts the head even when it is null; for example, a tail of two elements gives 3.
		return 1 + tail.size();
	}
	
}
