/*
 * Base for an image-load action that stores a Picasso instance, a request, a weakly held target,
 * memory and network policies, error fallbacks, a key and a tag. Subclasses supply b to receive a
 * loaded bitmap and its source, and c to receive a failure. The target is wrapped in a_3 on
 * picasso.k, so when the target is collected its reference can be traced back to this action.
 * Calling a() sets the flag that l() reads.
 */
package com.squareup.picasso;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

abstract class a_2 {
	// Weak reference to the target that also remembers the owning instance.
	static class a_3 extends WeakReference<Object> {
		final a_2 a;

		a_3(a_2 referent, Object r, ReferenceQueue<? super Object> q) {
			super(r, q);
			this.a = referent;
		}
	}

	final Picasso a;
	final Request b;
	final WeakReference<Object> c;
	final boolean d;
	final int e;
	final int f;
	final int g;
	final Drawable h;
	final String i;
	final Object j;

	boolean k;
	boolean l;

	a_2(Picasso picasso, Object target, Request request, int memoryPolicy, int networkPolicy,
	       int errorResId, Drawable errorDrawable, String key, Object tag, boolean noFade) {
		this.a = picasso;
		this.b = request;
		// Holding the target weakly lets it be collected while the load is pending; with no target
		// given, c stays null.
		this.c = target == null ? null : new a_3(this, target, picasso.k);
		this.e = memoryPolicy;
		this.f = networkPolicy;
		this.d = noFade;
		this.g = errorResId;
		this.h = errorDrawable;
		this.i = key;
		// Falls back to this instance when no tag is given.
		this.j = (tag != null ? tag : this);
	}

	abstract void b(Bitmap result, Picasso.LoadedFrom from);
	abstract void c(Exception e);

	void a() {
		l = true;
	}

	Request i() {
		return b;
	}

	/**
	 * Returns null both when no target was given and when the weak reference has already been
	 * cleared.
	 */
	Object k() {
		return c == null ? null : c.get();
	}

	String d() {
		return i;
	}

	boolean l() {
		return l;
	}

	boolean m() {
		return k;
	}

	int e() {
		return e;
	}

	int f() {
		return f;
	}

	Picasso g() {
		return a;
	}

	Picasso.Priority h() {
		// Priority is read from the request on every call, not stored in this instance.
		return b.priority;
	}

	Object j() {
		return j;
	}
}
