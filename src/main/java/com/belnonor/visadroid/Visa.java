package com.belnonor.visadroid;

import android.content.Context;

import com.belnonor.visadroid.DeviceManager.DeviceChangeListener;
import com.belnonor.visadroid.DeviceManager.DeviceErrorListener;
import com.belnonor.visadroid.DeviceManager.DeviceManager;
import com.belnonor.visadroid.DeviceManager.NewDataListener;
import com.belnonor.visadroid.DeviceManager.NrpDevice;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Entry point for the VISA-style API. Create hands out one shared instance, and nearly all state
 * is static. As the registered listener, it forwards device manager callbacks to the handlers
 * installed per resource.
 */
public class Visa implements NewDataListener, DeviceChangeListener,
    DeviceErrorListener
{
  //------------------------------------------------------------------
  // Debug output
  private static final boolean	EN_DEBUG_OUT = false; 				/** Enable Debug Out */ 

  //------------------------------------------------------------------
  // remark:
  // The removal of a device is reported as exception event to all
  // sessions of that device that have exception events enabled.
  
  public static final int DEVICE_CONNECTED = 1;
  
  /**
   * onDeviceChange compares against this value. The same number is then passed on as errorNr, so
   * an exception handler receives the text "2" for a removed device.
   */
  public static final int DEVICE_REMOVED = 2;
  
  public static final int DEVICE_NEW_DATA = 3;
  
  //------------------------------------------------------------------
  // event handling mechanisms
  public static final int VI_ALL_MECH = 0xffff;
  
  /**
   * These mechanism values are bit flags. viEnableEvent and viDisableEvent accept only VI_HNDLR,
   * compared for equality, so OR-ed combinations are rejected.
   */
  public static final int VI_HNDLR = 0x0002;
  public static final int VI_QUEUE = 0x0001;
  
  public static final int VI_SUSPEND_HNDLR = 0x0004;
  
  
  //------------------------------------------------------------------
  // Status Values
  public static final int VI_SUCCESS_EVENT_DIS =       (0x3FFF0003); 				/* Operation completed successfully, and queue successfully did not become empty during an enable or disable operation. */
  /**
   * Success and warning codes have the sign bit clear and are positive ints. The 0xBFFF error
   * codes have it set and are negative in Java, so "ret < 0" separates errors from the rest.
   */
  public static final int VI_SUCCESS_QUEUE_NEMPTY =    (0x3FFF0080); 				/* Operation completed successfully, and queue is NOT empty. */
  public static final int VI_SUCCESS_EVENT_EN =        (0x3FFF0002); 				/* Operation completed successfully, and queue successfully did not become NON empty during an enable or disable operation. */
  public static final int VI_SUCCESS_QUEUE_EMPTY =     (0x3FFF0004); 				/* Operation completed successfully, and queue successfully became empty during an enable or disable operation. */
  public static final int VI_SUCCESS_MAX_CNT =         (0x3FFF0006); 				/* Operation completed successfully, but the value returned was clipped to the maximum. */
  public static final int VI_SUCCESS_TERM_CHAR =      (0x3FFF0005); 				/* The specified termination character was read. */
  /**
   * All success paths in this class return this plain zero, never one of the positive VI_SUCCESS_*
   * codes.
   */
  public static final int VI_SUCCESS=                  (0); 				/* The operation completed successfully. */
  public static final int VI_SUCCESS_SYNC=             (0x3FFF009B); 				/* VISA successfully searched through the resource list, but could not guarantee that all VISA resources exported to another process. */
  public static final int VI_SUCCESS_DEV_NPRESENT=     (0x3FFF007D); 				/* Session opened successfully, but the device at the specified address is not responding. */
  public static final int VI_SUCCESS_NESTED_SHARED=   (0x3FFF0099); 				/* The operation completed successfully and a shared lock has already been acquired and has not yet been unlocked. */
  public static final int VI_SUCCESS_NESTED_EXCLUSIVE= (0x3FFF009A); 				/* The operation completed successfully and an exclusive lock has already been acquired and has not yet been unlocked. */
  public static final int VI_SUCCESS_TRIG_MAPPED=      (0x3FFF007E); 				/* The path from trigSrc to trigDest is already mapped. */
  public static final int VI_SUCCESS_NCHAIN=          (0x3FFF0098); 				/* Secondary status code. Operation chained on, but not performed. */
  public static final int VI_WARN_QUEUE_OVERFLOW=      (0x3FFF000C);
  public static final int VI_WARN_CONFIG_NLOADED=      (0x3FFF0077); 				/* The specified configuration either does not exist or could not be loaded. VISA-specified defaults will be used. */
  public static final int VI_WARN_NULL_OBJECT=         (0x3FFF0082); 				/* The specified object reference is uninitialized. */
  public static final int VI_WARN_NSUP_ATTR_STATE=     (0x3FFF0084); 				/* Although the specified state of the attribute is valid, it is not supported by this implementation. */
  public static final int VI_WARN_UNKNOWN_STATUS=      (0x3FFF0085); 				/* Unknown status value. */
  public static final int VI_WARN_NSUP_BUF=            (0x3FFF0088); 				/* The specified I/O buffer type is not supported. */
  public static final int VI_WARN_EXT_FUNC_NIMPL=      (0x3FFF00A9); 				/* The operation is valid, but is not supported. No operation was performed. */
  
  
  //------------------------------------------------------------------
  // Completion and Error Codes    
  public static final int VI_ERROR_SYSTEM_ERROR = 		(0xBFFF0000);
  public static final int VI_ERROR_INV_OBJECT=         (0xBFFF000E);   /* The given session or object reference is invalid. */
  public static final int VI_ERROR_RSRC_LOCKED=        (0xBFFF000F);   /* Specified type of lock cannot be obtained, or specified operation cannot be performed because the resource is locked. */
  public static final int VI_ERROR_INV_EXPR=           (0xBFFF0010);   /* Invalid expression specified for search. */
  public static final int VI_ERROR_RSRC_NFOUND=        (0xBFFF0011);   /* Insufficient location information or resource not present in the system. */
  public static final int VI_ERROR_INV_RSRC_NAME=      (0xBFFF0012);   /* Invalid resource reference specified. Parsing error. */
  public static final int VI_ERROR_INV_ACC_MODE=       (0xBFFF0013);   /* Invalid access mode. */
  public static final int VI_ERROR_TMO=                (0xBFFF0015);   /* Timeout expired before operation completed. */
  public static final int VI_ERROR_CLOSING_FAILED=     (0xBFFF0016);   /* The VISA driver failed to properly close lower layers or the session was not opened at the specified sesn. */
  public static final int VI_ERROR_INV_DEGREE=         (0xBFFF001B);   /* Invalid degree specified. */
  public static final int VI_ERROR_INV_JOB_ID=         (0xBFFF001C);   /* The specified job identifier is invalid. */
  public static final int VI_ERROR_NSUP_ATTR=          (0xBFFF001D);   /* The specified attribute is not defined or supported by the referenced session, event, or find list. */
  public static final int VI_ERROR_NSUP_ATTR_STATE=    (0xBFFF001E);   /* The specified state of the attribute is not valid, or is not supported as defined by the session, event, or find list. */
  public static final int VI_ERROR_ATTR_READONLY=      (0xBFFF001F);   /* The specified attribute is read-only. */
  public static final int VI_ERROR_INV_LOCK_TYPE=      (0xBFFF0020);   /* The specified type of lock is not supported by this resource. */
  public static final int VI_ERROR_INV_ACCESS_KEY=     (0xBFFF0021);   /* The requested access_key to be assigned is invalid, or an invalid access_key was specified to unlock. */
  public static final int VI_ERROR_INV_EVENT=          (0xBFFF0026);   /* Specified event type is not supported by the resource. */
  public static final int VI_ERROR_INV_MECH=           (0xBFFF0027);   /* Invalid mechanism specified. */
  public static final int VI_ERROR_HNDLR_NINSTALLED=  (0xBFFF0028);   /* A handler is not currently installed for the specified event. */
  public static final int VI_ERROR_INV_HNDLR_REF=      (0xBFFF0029);   /* The given handler reference is either invalid or was not installed for the specified event. */
  public static final int VI_ERROR_INV_CONTEXT=        (0xBFFF002A);   /* Specified event context is invalid. */
  public static final int VI_ERROR_QUEUE_ERROR=        (0xBFFF003B);   /* The queuing operation failed on the specified event or session. */
  public static final int VI_ERROR_ALLOC=              (0xBFFF003C);   /* Insufficient system resources to perform necessary memory allocation. */
  public static final int VI_ERROR_INV_MASK=           (0xBFFF003D);   /* Invalid buffer mask specified. */
  public static final int VI_ERROR_IO=                 (0xBFFF003E);   /* Could not perform operation because of I/O error. */
  public static final int VI_ERROR_INV_FMT=            (0xBFFF003F);   /* A format specifier in the format string is invalid. */
  public static final int VI_ERROR_NSUP_FMT=           (0xBFFF0041);   /* A format specifier in the format string is not supported. */
  public static final int VI_ERROR_LINE_IN_USE=        (0xBFFF0042);   /* The specified trigger line is currently in use. */
  public static final int VI_ERROR_NSUP_MODE=          (0xBFFF0046);   /* The specified mode is not supported by this VISA implementation. */
  public static final int VI_ERROR_SRQ_NOCCURRED=      (0xBFFF004A);   /* Service request has not been received for the session. */
  public static final int VI_ERROR_INV_SPACE=          (0xBFFF004E);   /* Invalid address space specified. */
  public static final int VI_ERROR_INV_OFFSET=         (0xBFFF0051);   /* Invalid offset specified. */
  public static final int VI_ERROR_INV_WIDTH=         (0xBFFF0052);   /* Invalid access width specified. */
  public static final int VI_ERROR_NSUP_OFFSET=        (0xBFFF0054);   /* Specified offset is not accessible from this hardware. */
  public static final int VI_ERROR_NSUP_VAR_WIDTH=  (0xBFFF0055);   /* Cannot support source and destination width. */
  public static final int VI_ERROR_NSUP_WIDTH=  (0xBFFF0076);   /* Specified width is not supported by this hardware. */
  public static final int VI_ERROR_WINDOW_NMAPPED=     (0xBFFF0057);   /* The specified session is not currently mapped. */
  public static final int VI_ERROR_WINDOW_MAPPED=      (0xBFFF0080);
  public static final int VI_ERROR_RESP_PENDING=        (0xBFFF0059);   /* A previous response is still pending, causing a multiple query error. */
  public static final int VI_ERROR_NLISTENERS=        (0xBFFF005F);   /* No listeners condition is detected (both NRFD and NDAC are deasserted). */
  public static final int VI_ERROR_NCIC=               (0xBFFF0060);   /* The interface associated with this session is not currently the controller in charge. */
  public static final int VI_ERROR_NSYS_CNTLR=         (0xBFFF0061);   /* The interface associated with this session is not the system controller. */
  public static final int VI_ERROR_NSUP_OPER=          (0xBFFF0067);   /* The given session or object reference does not support this operation. */
  public static final int VI_ERROR_INTR_PENDING=       (0xBFFF0068);   /* An interrupt is still pending from a previous call. */
  public static final int VI_ERROR_ASRL_PARITY=        (0xBFFF006A);   /* A parity error occurred during transfer. */
  public static final int VI_ERROR_ASRL_FRAMING=       (0xBFFF006B);   /* A framing error occurred during transfer. */
  public static final int VI_ERROR_ASRL_OVERRUN=       (0xBFFF006C);   /* An overrun error occurred during transfer. A character was not read from the hardware before the next character arrived. */
  public static final int VI_ERROR_TRIG_NMAPPED=       (0xBFFF006E);   /* The path from trigSrc to trigDest is not currently mapped. */
  public static final int VI_ERROR_USER_BUF=           (0xBFFF0071);   /* A specified user buffer is not valid or cannot be accessed for the required size. */
  public static final int VI_ERROR_RSRC_BUSY=          (0xBFFF0072);   /* The resource is valid, but VISA cannot currently access it. */
  public static final int VI_ERROR_NSUP_ALIGN_OFFSET=  (0xBFFF0070);   /* The specified offset is not properly aligned for the access width of the operation. */
  public static final int VI_ERROR_INV_PARAMETER=      (0xBFFF0078);
  public static final int VI_ERROR_INV_PROT=           (0xBFFF0079);
  public static final int VI_ERROR_CONN_LOST=  (0xBFFF00A6);   /* The I/O connection for the given session has been lost. */
  public static final int VI_ERROR_NPERMISSION=        (0xBFFF00A8);
  public static final int VI_ERROR_NIMPL_OPER=       (0xBFFF0081);   /* The given operation is not implemented. */
  public static final int VI_ERROR_INV_LINE=           (0xBFFF00A0);   /* Invalid line/port identifier specified. */
  public static final int VI_ERROR_FILE_ACCESS=        (0xBFFF00A1);   /* An error occurred while trying to open the specified file. Possible reasons include an invalid path or lack of access rights. */
  public static final int VI_ERROR_INV_MODE=           (0xBFFF0091);   /* Invalid mode specified. */
  public static final int VI_ERROR_FILE_IO=            (0xBFFF00A2);   /* An error occurred while performing I/O on the specified file. */
  public static final int VI_ERROR_NSUP_LINE=          (0xBFFF00A3);   /* One or more of the specified lines are not supported on this session. */
  public static final int VI_ERROR_NSUP_MECH=         (0xBFFF00A4);   /* The specified mechanism is not supported for the given event type. */
  public static final int VI_ERROR_NSUP_INTR=          (0xBFFF009F);   /* The interface cannot generate an interrupt on the requested level or with the requested statusID value. */
  public static final int VI_ERROR_LIBRARY_NFOUND=     (0xBFFF009E);   /* A code library required by VISA could not be located or loaded. */
  public static final int VI_ERROR_INTF_NUM_NCONFIG=   (0xBFFF00A5);   /* The interface type is valid, but the specified interface number is not configured. */
  public static final int VI_ERROR_INV_SETUP=          (0xBFFF003A);   /* Unable to start operation because setup is invalid (due to inconsistent or missing parameters). */
  public static final int VI_ERROR_MEM_NSHARED=      (0xBFFF009D);   /* The memory shared between devices has not been allocated or is not large enough to access the device specified by offset. */
  public static final int VI_ERROR_SESN_NLOCKED=       (0xBFFF009C);   /* The current session did not have any lock on the resource. */
  public static final int VI_ERROR_ABORT=              (0xBFFF0030);   /* A wait for an event or acquiring a lock has been aborted, or a function call has timed out waiting for execution. */
  public static final int VI_ERROR_RAW_WR_PROT_VIOL=   (0xBFFF0034);   /* Violation of raw write protocol occurred during transfer. */
  public static final int VI_ERROR_RAW_RD_PROT_VIOL=   (0xBFFF0035);   /* Violation of raw read protocol occurred during transfer. */
  public static final int VI_ERROR_OUTP_PROT_VIOL=     (0xBFFF0036);   /* Device reported an output protocol error during transfer. */
  public static final int VI_ERROR_INP_PROT_VIOL=      (0xBFFF0037);   /* Device reported an input protocol error during transfer. */
  public static final int VI_ERROR_BERR=               (0xBFFF0038);   /* Bus error occurred during transfer. */
  public static final int VI_ERROR_IN_PROGRESS=        (0xBFFF0039);   /* Unable to queue the asynchronous I/O operation because there is already an I/O operation in progress. */
  public static final int VI_ERROR_INV_SIZE=           (0xBFFF007B);   /* The size specified is invalid or too big for the system. */
  public static final int VI_ERROR_INV_LENGTH=        (0xBFFF0083);   /* Invalid length specified. */
  public static final int VI_ERROR_NENABLED=           (0xBFFF002F);   /* The session must be enabled for events for the specified operation to succeed. */

  //------------------------------------------------------------------        
  // Events Values
  public static final int VI_EVENT_IO_COMPLETION=              (0x3FFF2009);
  /**
   * Like the error codes, this and VI_EVENT_EXCEPTION are negative ints. They are compared only
   * for equality.
   */
  public static final int VI_EVENT_TRIG=                       (0xBFFF200A);
  public static final int VI_EVENT_SERVICE_REQ=                (0x3FFF200B);
  public static final int VI_EVENT_CLEAR=                      (0x3FFF200D);
  public static final int VI_EVENT_EXCEPTION=                  (0xBFFF200E);
  public static final int VI_EVENT_GPIB_CIC=                   (0x3FFF2012);
  public static final int VI_EVENT_GPIB_TALK=                  (0x3FFF2013);
  public static final int VI_EVENT_GPIB_LISTEN=                (0x3FFF2014);
  public static final int VI_EVENT_VXI_VME_SYSFAIL=            (0x3FFF201D);
  public static final int VI_EVENT_VXI_VME_SYSRESET=           (0x3FFF201E);
  public static final int VI_EVENT_VXI_SIGP=                   (0x3FFF2020);
  public static final int VI_EVENT_VXI_VME_INTR=               (0xBFFF2021);
  public static final int VI_EVENT_PXI_INTR=                   (0x3FFF2022);
  public static final int VI_EVENT_TCPIP_CONNECT=              (0x3FFF2036);
  public static final int VI_EVENT_USB_INTR=                   (0x3FFF2037);

  
  
  /**
   * Guards every read and write of sessionList. Create keeps a single instance, so this one lock
   * covers the static map.
   */
  private ReentrantLock lock_sessionList; // locking for change of the hash map or session

  /**
   * The resource manager session, which stays null until viOpenDefaultRM. viOpen and viFindRsrc
   * dereference it, so they require an open resource manager first.
   */
  private static ViSession myViSession = null;
  
  /** static storage of connected devices and related sessions. Use of hash map because of fast access.*/
  private static LinkedHashMap<Long, ViDevice> sessionList = 
          new LinkedHashMap<Long, ViDevice>();
  
  /** static list of all registered device handler */
  private static HashMap<String , ViHandlerBox> handlerList = 
          new HashMap<String, ViHandlerBox>();
  
  private static Context context = null;
  /**
   * Static and created only once, for the first Context. Later contexts reach it only through
   * StopManager and ResumeManager.
   */
  private static DeviceManager devman = null;
  
  /**
   * Records whether scanning was requested. isBackGroundScanActive tracks whether the device
   * manager is actually scanning, so enable and disable can be called repeatedly.
   */
  private static boolean backGroundScanEnable = false;
  private static boolean isBackGroundScanActive = false;
  
  /**
   * Prevents the listeners from being added twice across repeated viResume calls, or removed when
   * they were never added.
   */
  private static boolean isListenerRegistered = false;
  
  private static Visa myInstance = null;
  
  /** disable standard constructor. Construction by create method */
  private Visa(Context context)
  {
    lock_sessionList = new ReentrantLock();
    Visa.context = context;
    
    // The device manager outlives Visa instances and contexts. It must not be recreated, or
    // previously opened devices would be lost to it.
    if(devman == null)
    {
      devman = 
          DeviceManager.CreateDeviceManager(context);
    }
    
  }
  
  /**
   * Singleton factory. A second call does not rebuild anything and only swaps the stored Context.
   */
  public static Visa Create(Context context)
  {
    if(myInstance == null)
    {
      myInstance = new Visa(context);
    }
    else
    {
      myInstance.UpdateContext(context);
    }
    return myInstance;
  } 
  
  
  private void UpdateContext(Context newContext)
  {
    context = newContext;
  }
  
  /**
   * Required Method that has to called at OnPause() in main app
   * Stops the device handling and background scan of devices.
   */
  public void viPause()
  {
    if(isListenerRegistered)
    {
      // The manager is stopped before the listeners are removed, all under the registration flag,
      // so a second viPause does nothing.
      devman.StopManager(context);
      devman.removeOnNewDataListener(this);
      devman.removeOnDeviceChangeListener(this);
      devman.removeOnDeviceErrorListener(this);
      
      isListenerRegistered = false;
    }
    
    // viPause stops the scan but keeps backGroundScanEnable, so viResume starts it again.
    boolean scanRequested = backGroundScanEnable;
    viDisableBackgroundScan();
    backGroundScanEnable = scanRequested;
  }
  
  /**
   * Required Method that has to called at OnResume() in main app
   * (re)starts the device manager that handles the device connection.
   * @param context application context that is used for the device manager.
   */
  public void viResume(Context context)
  {
    UpdateContext(context);
    
    // The order is the reverse of viPause: resume the manager, then register the listeners.
    if(!isListenerRegistered)
    {
      devman.ResumeManager(context);
      devman.addOnNewDataListener(this);
      devman.addOnDeviceChangeListener(this);
      devman.addOnDeviceErrorListener(this);
      
      isListenerRegistered = true;
    }
    if(backGroundScanEnable)
    {
      viEnableBackgroundScan();      
    }
  }
  
  /**
   * Mandatory resource manager initialize needs only to called once.
   * @param vi [ret] - Variable to return the session created of the resource manager
   * @return return code with error message
   */
  public int viOpenDefaultRM( ViSession vi )
  {
    if(vi == null)
    {      
      // This call throws on null, whereas the other methods report a null session through a return
      // code.
      throw new NullPointerException();
    }
    else // Create new session
    {
      // Only one resource manager may exist at a time. A second call fails until viClose is called
      // on the first.
      if(myViSession != null)
      {
        return VI_ERROR_SYSTEM_ERROR;
      }
      else
      {
        myViSession = vi;
        // Starts a device scan when the resource manager is opened.
        devman.ScanNewDevices(100);
      }
    }
    return VI_SUCCESS;
  }

  /**
   * Open a new visa session.
   * @param sesn resource Manager
   * @param resID device resource Identifier
   * @param accessMode access mode - default = 0
   * @param timeout timeout [ms] for IO opreation
   * @param vi  [ret] - Variable to return the session created of the resource manager
   * @return return code with error message
   */
  public int viOpen(ViSession sesn, String resID, 
									    int accessMode, int timeout, ViSession vi )
  {
    // sesn must be the resource manager session returned by viOpenDefaultRM. IDs are compared, not
    // object references.
    if(myViSession.getID() != sesn.getID())
    {
      return VI_ERROR_INV_OBJECT; // session not exist
    }
    if(accessMode != 0) // Only accessMode = 0 supported
    {
      return VI_ERROR_INV_ACC_MODE;
    }
    
    NrpDevice dev = devman.getNrpDeviceFromResString(resID);
    if(dev == null) // no connected device
    {
      // Unknown or no longer connected resource strings end up here.
      return VI_ERROR_INV_RSRC_NAME;
    }
    else
    {
      // resID and timeout are stored on vi before the reachability check, so vi carries them even
      // when the open fails.
      vi.setResID(resID);
      vi.setTimeout(timeout);
      if(dev.isDeviceReachable())
      {
        // Open Device
        try 
        {
          devman.OpenDevice(resID, timeout);
        } 
        catch (IOException e) 
        {
          // Any IOException from opening is reported as a timeout. The session is then not
          // registered.
          return VI_ERROR_TMO;
        }
        // The session enters sessionList only after a successful open. Every later I/O call looks
        // it up by vi.getID().
        lock_sessionList.lock();
        sessionList.put(vi.getID(), new ViDevice(vi, dev));        
        lock_sessionList.unlock();
      }
      else
      {	
    	  return VI_ERROR_TMO;
      }
    }
    return VI_SUCCESS;
  }  
  
  /**
   * Close the Visa Session. Routine should be executed
   * for each visa sub-session.
   * @param vi Visa Session
   * @return return code with error message
   */
  public int viClose( ViSession vi )
  {
    if(vi == null)
    {
      return VI_WARN_NULL_OBJECT;
    }
    // Closing the resource manager only clears myViSession. Instrument sessions opened through it
    // stay registered and can still be closed.
    if(myViSession != null && vi.getID() == myViSession.getID())
    {      
      myViSession = null;
    }
    else
    {
      ViDevice[] videv = getAllSessionFromResID(vi.getResID());
      // The count includes vi itself. The device is closed only when this is the last session on
      // the resource, so another session keeps it open.
      if(videv.length <= 1)
      {
        try
        {
          devman.CloseDevice(vi.getResID(), vi.getTimeout());
        } 
        catch (IOException e) 
        {
          // check if device is still reachable
          NrpDevice dev = devman.getNrpDeviceFromResString(vi.getResID());
          if(dev != null)
          {
            dev.isDeviceReachable();
          }
          // This early return skips the removal below, so after a failed close the session stays
          // in sessionList and keeps receiving events.
          return VI_ERROR_TMO;
        }
      }
    }
    lock_sessionList.lock();
    sessionList.remove(vi.getID());
    lock_sessionList.unlock();
    
    return VI_SUCCESS;
  }
    
  /**
   * Send command to the Device (connected to the session)
   * @param vi Visa Session
   * @param buf command buffer
   * @param cnt number of bytes in buffer to work on
   * @return return code with error message
   */
  public int viWrite(ViSession vi, String buf, int cnt )
  {
    // check input vars
    if(vi == null)
    {
      return VI_ERROR_INV_OBJECT; // session not exist
    }
    // cnt counts String characters. Example: buf "*IDN?\n" with cnt 5 sends "*IDN?".
    if(buf == null || buf.length() < cnt)
    {
      return VI_ERROR_INV_SETUP;
    }
    
    //get related data structure
    lock_sessionList.lock();
    // The lock covers only the lookup. It is released before the device I/O, so a slow transfer
    // does not block other sessions.
    ViDevice videv = sessionList.get(vi.getID());
    lock_sessionList.unlock();
    if(videv == null || videv.getDevice() == null)
    {
      return VI_ERROR_INV_OBJECT; // session not exist
    }
    
    // send data to device
    NrpDevice dev = videv.getDevice();
    // SendData's result is not inspected, so once the session is found this call reports
    // VI_SUCCESS.
    dev.SendData(buf.substring(0, cnt), vi.getTimeout());
    
    return VI_SUCCESS;
  }

  public int viWriteAsync(ViSession vi, String buf, int cnt, JobID jobID)
  {
    // check input vars
    if(vi == null)
    {
      return VI_ERROR_INV_OBJECT; // session not exist
    }
    if(buf == null || buf.length() < cnt)
    {
      return VI_ERROR_INV_SETUP;
    }
    
    //get related data structure
    lock_sessionList.lock();
    ViDevice videv = sessionList.get(vi.getID());
    lock_sessionList.unlock();
    if(videv == null || videv.getDevice() == null)
    {
      return VI_ERROR_INV_OBJECT; // session not exist
    }
    
    // send data to device
    NrpDevice dev = videv.getDevice();
    // Returns right after handing off. The JobID type is also what onNewDataAvailable passes to
    // the IO handler.
    dev.SendDataAsync(buf.substring(0, cnt), vi.getTimeout(), jobID);
    return VI_SUCCESS;
  }
  
  /**
   * Read command from the Device (connected to the session)
   * @param vi Visa Session
   * @param buf command buffer
   * @return return code with error message
   */
  public int viRead(ViSession vi, StringBuffer buf)
  {
    // check input vars
    if(vi == null)
    {
      return VI_ERROR_INV_OBJECT; // session not exist
    }
    if(buf == null)
    {
      return VI_ERROR_INV_SETUP;
    }
    
    //get related data structure
    lock_sessionList.lock();
    ViDevice videv = sessionList.get(vi.getID());
    lock_sessionList.unlock();
    if(videv == null || videv.getDevice() == null)
    {      
      return VI_ERROR_INV_OBJECT; // session not exist
    }
    
    // read data from device
    NrpDevice dev = videv.getDevice();
    // A null return means nothing arrived within the session timeout.
    String ret = dev.Read(vi.getTimeout());
    if(ret == null)
    {
      return VI_ERROR_TMO;
    }
    else
    {
      // Appends rather than replaces, so the caller must empty buf between reads.
      buf.append(ret);
    }
    return VI_SUCCESS;
  }
  
  public int viReadAsync(ViSession vi, JobID jobID)
  {
    // check input vars
    if(vi == null)
    {
      return VI_ERROR_INV_OBJECT; // session not exist
    }
    
    //get related data structure
    lock_sessionList.lock();
    ViDevice videv = sessionList.get(vi.getID());
    lock_sessionList.unlock();
    if(videv == null || videv.getDevice() == null)
    {
      return VI_ERROR_INV_OBJECT; // session not exist
    }
    
    // request data from device
    NrpDevice dev = videv.getDevice();
    // No data is returned here. Data arriving from the device reaches the IO handler through
    // onNewDataAvailable, and only if IO events are enabled on the session.
    dev.ReadAsync(vi.getTimeout(), jobID);
    
    return VI_SUCCESS;
  }
  
  /**
   * enables an event handling of VISA session (onNewData or onDeviceChange)
   * @param vi Visa Session
   * @param eventType type of event to enable
   * @param mechanism way of enablinghandling
   * @param context local param
   * @return
   */
  public synchronized int viEnableEvent(ViSession vi, int eventType, int mechanism, int context)
  {
    // handle correct mechanism
    if(vi == null)
    {
      return VI_ERROR_INV_OBJECT; // session not exist
    }
    // VI_QUEUE is rejected here, and so is any other mechanism value.
    if(mechanism != VI_HNDLR) // only VI_HNDLR supported
    {
      return VI_ERROR_INV_MECH;
    }
    
    // handle event type
    // - VI_EVENT_EXCEPTION
    // - VI_EVENT_IO_COMPLETION
    if(eventType != VI_EVENT_IO_COMPLETION && 
       eventType != VI_EVENT_EXCEPTION)
    {
      return VI_ERROR_INV_EVENT;
    }
    
    if(eventType == VI_EVENT_IO_COMPLETION)
    {
      vi.setIoEventEn(true);
    }
    else if(eventType == VI_EVENT_EXCEPTION)
    {
      vi.setExceptionEventEn(true);
    }
    
    // no check of context
    
    return VI_SUCCESS;
  }
  
  /**
   * disables an event handling of VISA session (onNewData or onDeviceChange)
   * @param vi Visa Session
   * @param eventType type of event to enable
   * @param mechanism way of enabling handling
   * @return
   */
  public synchronized int viDisableEvent(ViSession vi, int eventType, int mechanism)
  {
    // handle correct mechanism
    if(vi == null)
    {
      return VI_ERROR_INV_OBJECT; // session not exist
    }
    if(mechanism != VI_HNDLR) // only VI_HNDLR supported
    {
      return VI_ERROR_INV_MECH;
    }
    
    // handle event type
    // - VI_EVENT_EXCEPTION
    // - VI_EVENT_IO_COMPLETION
    if(eventType != VI_EVENT_IO_COMPLETION && 
       eventType != VI_EVENT_EXCEPTION)
    {
      return VI_ERROR_INV_EVENT;
    }
    
    // handle internal setup to organize event handling
    if(eventType == VI_EVENT_IO_COMPLETION)
    {
      vi.setIoEventEn(false);
    }
    else if(eventType == VI_EVENT_EXCEPTION)
    { 
      vi.setExceptionEventEn(false);
    }
    
    // no internal organization
    
    return VI_SUCCESS;
  }
  
  /**
   * bind a callback function (ViHandler) to a visa session and event type
   * @param vi Visa Session
   * @param eventType type of event that should generate a callback function
   * @param handler callback function
   * @param userHandle local param - in this case the visa session
   * @return
   */
  public synchronized int viInstallHandler(ViSession vi, int eventType, ViHandler handler,
																					 int userHandle )
  {
    if(vi == null || handler == null)
    {
      return VI_ERROR_INV_OBJECT; // session not exist
    }
    
    // handle event type
    // - VI_EVENT_EXCEPTION
    // - VI_EVENT_IO_COMPLETION
    if(eventType != VI_EVENT_IO_COMPLETION && 
        eventType != VI_EVENT_EXCEPTION)
    {
      return VI_ERROR_INV_EVENT;
    }
    
    ViHandlerBox hb = handlerList.get(vi.getResID()); 
    if(hb == null)
    {
      hb = new ViHandlerBox();
      handlerList.put(vi.getResID(), hb);
    }
    
    if(eventType == VI_EVENT_IO_COMPLETION)
    {
      // Replaces any earlier IO handler for every session on this resource.
      hb.setViHandlerIO(handler);
    }
    else if(eventType == VI_EVENT_EXCEPTION)
    {
      hb.setViHandlerException(handler);
    }
    return VI_SUCCESS;
  }
  
  /**
   * unbind a callback function (ViHandler) to a visa session and event type
   * @param vi Visa Session
   * @param eventType type of event that should generate a callback function
   * @param handler callback function
   * @param userHandle local param - in this case the visa session
   * @return
   */
  public synchronized int viUninstallHandler(ViSession vi, int eventType, ViHandler handler,
																								int userHandle)
  {
    if(vi == null || handler == null)
    {
      return VI_ERROR_INV_OBJECT; // session not exist
    }
    
    // handle event type
    // - VI_EVENT_EXCEPTION
    // - VI_EVENT_IO_COMPLETION
    if(eventType != VI_EVENT_IO_COMPLETION && 
        eventType != VI_EVENT_EXCEPTION)
    {
      return VI_ERROR_INV_EVENT;
    }
    
    ViHandlerBox hb = handlerList.get(vi.getResID()); 
    if(hb == null || !hb.ContainsHandler(handler))
    {
      return VI_ERROR_INV_HNDLR_REF;
    }
    
    hb.RemoveHandler(handler);
    // An empty box is dropped, so the next install for this resource starts from a fresh one.
    if(hb.isAllHandlerEmpty())
    {
      // remove entry
      handlerList.remove(vi.getResID());
    }
    return VI_SUCCESS;
  }
    
  /**
   * Scan for connectable devices
   * @param sesn Visa Session (Resource Manager)
   * @param expr search expression in regular expression syntax
   * @param findList result list of found devices
   * @param retcnt number of results
   * @param instrDesc receives the first found resource string
   * @return
   */
  public int viFindRsrc(ViSession sesn, String expr, Vector<String> findList, ViRetInt retcnt, 
      										StringBuffer instrDesc)
  {
    // check input vars
    if(myViSession.getID() != sesn.getID() ||
       expr == null || findList == null || retcnt == null || instrDesc == null)
    {
      return VI_ERROR_INV_OBJECT; // session not exist
    }
    try
    {
      Pattern.compile(expr);
    }
    catch (PatternSyntaxException e)
    {
      return VI_ERROR_INV_EXPR; // e.g. VISA wildcards such as "?*INSTR"
    }
    
    // search for possible devices
    String[] devs =   devman.getAllConnectedResStrings();
    // check for regex (additional to interface standard)
    if(devs != null)
    {
      // expr is a Java regular expression, and Pattern.matches needs the whole string to match.
      // Example: "USB.*" matches every resource string starting with USB.
      for(int i = 0; i < devs.length; i++)
      {
        if(Pattern.matches(expr,devs[i]))
        {
          // findList is appended to, not cleared, so entries from an earlier search stay in it and
          // are counted.
          findList.add(devs[i]);
        }
      }
      // fill return values
      retcnt.setMyValue(findList.size());
      if(findList.size() > 0)
      {
        instrDesc.append(findList.get(0));
        findList.remove(0);
      }
    }
    
    // If the device manager returns null, retcnt and instrDesc are left untouched and the result
    // is still VI_SUCCESS.
    return VI_SUCCESS;
  }

  /**
   * after a find, each call of find next gets another device from the resource list.
   * @param findList A list previously initialized by viFindRsrc.
   * @param instrDesc String that contains next description from the list
   * @return
   */
  public int viFindNext(Vector<String> findList, StringBuffer instrDesc)
  {
    // Each call takes the first remaining entry from findList. instrDesc is appended to, so the
    // caller clears it between calls.
    if(findList != null && instrDesc != null)
    {
      if(findList.size() > 0)
      {
        instrDesc.append(findList.get(0));
        findList.remove(0);
      }
      else
      {
        return VI_ERROR_RSRC_NFOUND;
      }
    }
    else
    {
      return VI_ERROR_INV_OBJECT;
    }
    return VI_SUCCESS;
  }
  
  /**
   * Starts automatic background scanning for devices
   */
  public void viEnableBackgroundScan()
  {
    backGroundScanEnable = true;
    // Repeated enables start the device manager scan only once.
    if(!isBackGroundScanActive)
    {
      devman.EnableBackgroundScan();
      isBackGroundScanActive = true;
    }
  }
  
  public void viDisableBackgroundScan()
  {
    backGroundScanEnable = false;
    if(isBackGroundScanActive)
    {
       devman.DisableBackgroundScan();
      isBackGroundScanActive = false;
    }
  }
  
  /**
   * Clear device (means: abording running cmd, clear pending cmd to process)
   * @param vi VISA session
   * @return
   */
  public int viClear(ViSession vi)
  {
    if(vi == null)
    {
      return VI_ERROR_INV_OBJECT; // session not exist
    }
    
    //get related data structure
    lock_sessionList.lock();
    ViDevice videv = sessionList.get(vi.getID());
    lock_sessionList.unlock();
    if(videv == null || videv.getDevice() == null)
    {
      return VI_ERROR_INV_OBJECT; // session not exist
    }
    
    // clear device data from device
    NrpDevice dev = videv.getDevice();
    // ClearDevice signals failure with -1, which is reported as a timeout.
    if(dev.ClearDevice() == -1)
    {
      return VI_ERROR_TMO;
    }
   
    return VI_SUCCESS;
  }    

  /**
   * NOT COVERED BY VISA - just for internal usage to find cause 
   * that device can not be opened.
   * @param resID
   * @return
   */
  public boolean isRessourceReachable(String resID)
  {
    NrpDevice dev = devman.getNrpDeviceFromResString(resID);
	// Short-circuit evaluation keeps an unknown resource from being dereferenced.
	return dev != null && dev.isDeviceReachable();
  }
  
  ////////////////////////////////////////////////////
  // DeviceChangeListener INTERFACE
  @Override
  public void onDeviceChange(String resID, int action)
  {
    // A removal is routed through the error path, so it reaches exception handlers like any device
    // error. The sessions stay in sessionList.
    if(action == DEVICE_REMOVED)
    {
      onDeviceError(resID, action);
    }
    else
    {
      // ignore other messages like CONNECT
      return;
    }				
  }

  ////////////////////////////////////////////////////
  // DeviceErrorListener INTERFACE
  /**
   * onDeviceError is called if there is an error while communicating with a device.
   * 
   * @param resID The string resource identifier of the device.
   * @param errorNr error number, passed as text to the exception handler
   */
  @Override
  public void onDeviceError(String resID, int errorNr)
  {	  
    // get concerning visa session(s) related to resID
    ViDevice[] relatedSessions = getAllSessionFromResID(resID); 
    // Each session with exception events enabled triggers its own call. Since the handler is per
    // resource, the same handler can run once per session.
    for(int i = 0; i < relatedSessions.length; i++)
    {
      ViSession vi = relatedSessions[i].getViSession();
      if(vi.isExceptionEventEn())
      {
        ViHandlerBox vihb = handlerList.get(resID);
        
        if(vihb != null && vihb.getViHandlerException() != null)
        {
          // call event handler
          vihb.getViHandlerException().onDeviceEvent(vi, VI_EVENT_EXCEPTION, 
              											null, String.valueOf(errorNr));
        }
      }
    }
  }
  
  ////////////////////////////////////////////////////
  // NewDataListener INTERFACE
  @Override
  public void onNewDataAvailable(String resID, String command, String data, JobID jobID)
  {
    // get device sessions from resource identifier 
    ViDevice[] relatedSessions = getAllSessionFromResID(resID);    
    // Data is delivered to every session of the resource with IO events enabled, not only the one
    // that issued the read. The command argument is not used.
    for(int i = 0; i < relatedSessions.length; i++)
    {
      ViSession vi = relatedSessions[i].getViSession();
      if(vi.isIoEventEn()) 
      {
        ViHandlerBox vihb = handlerList.get(resID);        
        if(vihb != null && vihb.getViHandlerIO() != null)
        {
          // call event handler
          vihb.getViHandlerIO().onDeviceEvent(vi, VI_EVENT_IO_COMPLETION ,
              jobID, data );
        }
      }
    }
    
  }
  
  // -------
  private ViDevice[] getAllSessionFromResID(String resID)
  {
    LinkedList<ViDevice>  result = new LinkedList<ViDevice>();
    ViDevice[] resultList = null;
    
    lock_sessionList.lock();
    Set<Map.Entry<Long, ViDevice>> set = sessionList.entrySet();
    Iterator<Map.Entry<Long,ViDevice>> i = set.iterator();
    while(i.hasNext())
    {
      Map.Entry<Long,ViDevice> me = i.next();
      ViDevice dev = me.getValue();
      // Relies on every stored session having a non-null resID, which viOpen sets before the
      // session is stored.
      if(dev.getViSession().getResID().equals(resID))
      {
        result.add(dev);
      }
    }
    lock_sessionList.unlock();
    
    resultList = result.toArray(new ViDevice[result.size()]);

    return resultList;
  }

}
