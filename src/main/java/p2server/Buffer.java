package p2server;

import java.util.LinkedList;

/**
 * Hands objects between threads first in, first out; get waits while the buffer is empty.
 */
class Buffer<T> {
	private LinkedList<T> buffer = new LinkedList<T>();
	
	public synchronized void put(T obj) {
		this.buffer.addLast(obj);
		this.notifyAll();
	}
	public synchronized T get() throws InterruptedException {
		// A loop rather than an if, because another thread woken by the same notifyAll may take
		// the item first.
		while (this.buffer.isEmpty()) {
			this.wait();
		}
		return this.buffer.removeFirst();
	}
}
