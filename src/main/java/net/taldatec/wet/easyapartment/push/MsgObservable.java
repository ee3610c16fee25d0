package net.taldatec.wet.easyapartment.push;

import java.util.Observable;

public class MsgObservable extends Observable{
	
	private static MsgObservable observable = new MsgObservable();
	
	private MsgObservable() {}
	
	public static MsgObservable getInstance() {
		return observable;
	}
	
	/**
	 * Widened from protected to public so any caller can mark a change; notifyObservers only
	 * notifies after this.
	 */
	@Override
	public void setChanged() {
		super.setChanged();
	}
}
