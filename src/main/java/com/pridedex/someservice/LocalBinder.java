package com.pridedex.someservice;

import android.os.Binder;

public class LocalBinder extends Binder {

	final ChangeOrientationService service;
	
    /**
     * The class's constructor.
     *
     * @param service instance of ChangeOrientationService class.
     */
    public LocalBinder(ChangeOrientationService service) {
		super();
		this.service = service;
    }
 
}
