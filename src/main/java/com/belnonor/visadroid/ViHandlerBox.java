/*
 * Holds up to two handlers, one for IO events and one for exception events, and reports when both
 * slots are empty.
 */
package com.belnonor.visadroid;

class ViHandlerBox
{
	ViHandler viHandlerIO;
	ViHandler viHandlerException;

	public void setViHandlerIO(ViHandler viHandlerIO)
	{
		this.viHandlerIO = viHandlerIO;
	}

	public void setViHandlerException(ViHandler viHandlerException)
	{
		this.viHandlerException = viHandlerException;
	}

	public ViHandler getViHandlerIO()
	{
		return viHandlerIO;
	}

	public ViHandler getViHandlerException()
	{
		return viHandlerException;
	}

	public boolean ContainsHandler(ViHandler handler)
	{
		return (viHandlerIO==handler || viHandlerException==handler);
	}

	public boolean isAllHandlerEmpty()
	{
		return (viHandlerIO == null && viHandlerException == null);
	}


	/**
	 * Handlers are compared by reference. If one handler fills both slots, one call clears only
	 * the IO slot, and a second call clears the exception slot.
	 */
	public void RemoveHandler(ViHandler handler)
	{
		if(viHandlerIO == handler) viHandlerIO = null;
		else if(viHandlerException == handler) viHandlerException=null;
	}
}
