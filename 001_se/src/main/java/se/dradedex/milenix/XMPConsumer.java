/*
 * Consumer-style callback whose accept method may throw XMPException.
 */
package se.dradedex.milenix;

import com.adobe.xmp.XMPException;

@FunctionalInterface
interface XMPConsumer<T> {

	public void accept(T t) throws XMPException;
}
