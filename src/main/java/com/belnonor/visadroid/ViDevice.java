/*
 * Mutable pair linking a ViSession to an NrpDevice; either part can be replaced after
 * construction.
 */
package com.belnonor.visadroid;

import com.belnonor.visadroid.DeviceManager.NrpDevice;

class ViDevice
{
	private ViSession viSession;
	private NrpDevice device;

	public ViDevice(ViSession viSession, NrpDevice device)
	{
		this.viSession = viSession;
		this.device = device;
	}

	public void setViSession(ViSession viSession)
	{
		this.viSession = viSession;
	}

	public void setDevice(NrpDevice device)
	{
		this.device = device;
	}

	public ViSession getViSession()
	{
		return viSession;
	}

	public NrpDevice getDevice()
	{
		return device;
	}
}
