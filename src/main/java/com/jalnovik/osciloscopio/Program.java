package com.jalnovik.osciloscopio;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.ftdi.j2xx.D2xxManager;
import com.ftdi.j2xx.FT_Device;

/**
 * Wraps a single D2xx device: detection, opening, UART setup, a background read thread, and a
 * command/response exchange.
 */
public class Program {
	/**
	 * Static, so the most recently constructed Program replaces the context for all instances.
	 */
	static Context DeviceInformationContext;
	FT_Device ftDev = null;
	D2xxManager ftdid2xx;
	int	devCount = -1;	
	int	currentIndex = -1;
	int	openIndex = 0;
	boolean estado_conexion = false;
	public int espera_checar_rx = 50;
	public static final int readLength = 512;
	public int readcount = 0;
	public  int iavailable = 0;
	static int iEnableReadFlag=1;
	public readThread read_thread;
	public boolean bReadThreadGoing	= false;
	byte[] readData = new byte[readLength];	
	int[] readDataI;
	String r = "";
	boolean uart_configured = false;
	public boolean adc_recibio = false;
	// constructor
		public Program(Context context,D2xxManager ftdid2xxInstance) {
			DeviceInformationContext = context;
			ftdid2xx = ftdid2xxInstance;
		}
	
	//Funcion por programacion
////////configuracion del vid y pid
////////////////////////////////////////////////////////////////////////////////////
    
	/*
    *	Function ConfigVidPid
    *	Este metodo configura el administrador para reconocer el dispositivo con el VID/PID indicado
    * 
    * */
    public void ConfigVidPid() {
    	int i;
    	int len_2;
    	if (ftdid2xx != null) {
    		if(devCount <= 0) {
    		}
    		// Hex strings parse to 1027 (0x0403) and 33360 (0x8250).
    		int iVid = Integer.parseInt("0403",16); //Vendor ID de FTDI
    		int iPid = Integer.parseInt("8250",16); //Product ID del dispositivo USB	    
    		// Row 0 holds VIDs and row 1 holds PIDs. They are compared pairwise by column.
    		int [][] arrayPIDVID = ftdid2xx.getVIDPID();
    		len_2 = arrayPIDVID[0].length;
    		boolean vid_pid_establecido = false;
    		for(i=0;i<len_2;i++)
    			if ( (arrayPIDVID[0][i] == iVid) && (arrayPIDVID[1][i] == iPid) )
    				vid_pid_establecido = true;
    		// The pair is registered only when it is absent, so repeated calls never add a
    		// duplicate.
    		if (!vid_pid_establecido) {
    			try {
    				ftdid2xx.setVIDPID(iVid, iPid);
    				} 
    			catch (NumberFormatException e1) 
    				{
    				e1.printStackTrace();
    				}
    			}
    		}
    	}//Fin de la funcion que establece el VID/PID del dispositivo
    
    ////////etection del dispositivo
  ////////////////////////////////////////////////////////////////////////////////////
    
    /*
    *Funcion para detectar la conexion del dispositivo
    * Crea la lista de dispositivos  conectados
    */
public boolean DeviceConected() {
	// Enumeration only happens while no devices are known. Once devCount is positive, the method
	// returns true without checking again.
	if (devCount <= 0) {                                       			 
		devCount = ftdid2xx.createDeviceInfoList(DeviceInformationContext);//Encuentra los dispositivos conectados a traves de USB
		if(devCount > 0) { 
		D2xxManager.FtDeviceInfoListNode[] deviceList = new D2xxManager.FtDeviceInfoListNode[devCount];
		ftdid2xx.getDeviceInfoList(devCount, deviceList);	//Escribe los datos del dispositivo conectado en deviceList                                                                     		
		Toast.makeText(DeviceInformationContext, "Dispositivo conectado!", Toast.LENGTH_LONG).show();                                     
		}
    return (devCount != 0);
	}
	 return true;
}//Fin de la funcion de detección

/////desconexion del dispositivo
////////////////////////////////////////////////////////////////////////////////////
	/*
	* disconnectFunction();
	* Usada para cerrar el dispositivo
	 * */
      public void disconnectFunction() {
   	   devCount = -1;
         currentIndex = -1;
  	     // Clearing the flag first and then sleeping 50 ms, one read-loop period, gives the read
  	     // thread time to leave its loop before the port closes.
  	     bReadThreadGoing = false;
  		 try { 
			 Thread.sleep(50); 
			 } 
		 catch(InterruptedException e) { 
			 e.printStackTrace(); 
			 }
  		 if(ftDev != null) 
  		 {
  		  // Locks on the same object as the read thread, so close() cannot run in the middle of a
  		  // queue read.
  		  synchronized(ftDev) 
  			 {
  			  if(ftDev.isOpen()) 
  				  {
  				  ftDev.close();
  				  estado_conexion = false;
  				  }
  			 }
  		 }
  	} // End disconnectFunction(){


      
////////Conexion a dispositivo
//////////////////////////////////////////////////////////////////////////////
      
      /*
       * 
       * connectFunction();
       * Abre el puerto del dispositivo conectado
       * 
       */
      public void connectFunction() 
      {
  		// Shown to the user as 1-based. openIndex 0 appears as port (1).
  		int portNumber = openIndex + 1;  		
  		// Opening is skipped when this index is already the open one. currentIndex is updated only
  		// after a successful open.
  		if( currentIndex != openIndex ) 
  		{
  			if(null == ftDev)  
  				  {									
  				  ftDev = ftdid2xx.openByIndex(DeviceInformationContext, openIndex);                                      
  				  } 
  			else	
  				 {									
  				 synchronized(ftDev)
  			   		{									
  			   		ftDev = ftdid2xx.openByIndex(DeviceInformationContext, openIndex);
  			   		}
  				 }
  			// A newly opened handle needs SetConfig again before use.
  			uart_configured = false;
  			if(ftDev == null) 
  				{
  				Toast.makeText(DeviceInformationContext,"open device port("+portNumber+") NG, ftDev == null", Toast.LENGTH_LONG).show();
  				return;
  				}			
  			if (true == ftDev.isOpen()) {												

  				currentIndex = openIndex;
  				Toast.makeText(DeviceInformationContext,"Abrir puerto ("+portNumber+"): OK", Toast.LENGTH_SHORT).show();				
  				estado_conexion = true;

  			} 
  			else 
  				{
  				Toast.makeText(DeviceInformationContext,"open device port("+portNumber+") NG", Toast.LENGTH_LONG).show();
  				estado_conexion = false;
  				return;
  				}
  		   } 
  		else 
  			{
  			Toast.makeText(DeviceInformationContext,"El puerto "+portNumber+" ya esta abierto", Toast.LENGTH_LONG).show();
  			}
  		return;
      } // End connectFunction(){
    
////////actividades de lectura
////////////////////////////////////////////////////////////////////////////////////
      /*		
   *     destaca un segmento de comunicación con FTDI
   *	void EnableRead(){
   *	void ReadEn();
   *	void ReadDis();
   */
   public void EnableRead(){
   	// Toggles between 1 and 0. The flag starts at 1, so the first call stops the input task and
   	// the second restarts it.
   	iEnableReadFlag = (iEnableReadFlag+1)%2;
   	if(iEnableReadFlag==1) {
   		// Purges with flag 2 before restarting, so the input task starts from a purged buffer.
   		ftDev.purge((byte) 2);
   		ftDev.restartInTask();		
   				
   	} else {
   		ftDev.stopInTask();
   		 		
   	}
   }
   
    public void ReadEn()
    {
     	ftDev.purge((byte) 2);
    		ftDev.restartInTask();	
    }
 
    public void ReadDis()
    {
    	ftDev.stopInTask();
    }
    

	 /*
	  *
	  * verifica que el nodo sea valido para realizar la transmisión de datos
	  *
	  *	public boolean estado();
	  * public int enviar(byte[] buffer);
	  *	public int avaliable();
	  *	public int[] recibir(int bytes_leer);
	  *	public long cmd_16(byte comando,short dato);
	  *	public int[] adc(String modo);
	  *	public int[] checar_rx(int bytes_esperados);
	  * 
	  */
	   public boolean estado(){
	  		boolean estado_primitivo = false;
	  		// Connected only when devices were counted and the port was opened. A non-positive
	  		// count also clears estado_conexion.
	  		if(devCount <= 0){
	  			estado_conexion = false;
	  			estado_primitivo = false;
	  		}
	  		else if( devCount > 0)
	  			if(estado_conexion)
	  				estado_primitivo = true;
	  		return estado_primitivo;
	  	}
	   
	 
	   public int enviar(byte[] buffer) {
	   	    int bytes_enviados = 0;
	   	    
	   	        if(estado()){
	   	        	// Writes nothing and returns 0 when estado() is false.
	   	        	bytes_enviados = ftDev.write(buffer, buffer.length, true);
	   	        	if(bytes_enviados != buffer.length){ //verificar
	   	        	} //escribir mensajes de error
	   	    	Toast.makeText(DeviceInformationContext,
						"Se han enviado " + Integer.toString(bytes_enviados) + " bytes",
						Toast.LENGTH_SHORT).show();
	   	        	
	   	        }
	   	    return bytes_enviados;
	   	}
	   public int avaliable(){
		   return ftDev.getQueueStatus();
	   }
	   
	   /**
	    * Waits at least about 550 ms: 50 ms, then 50 polls at 10 ms each. Only the last queue
	    * count is kept. Consumes at most one byte.
	    */
	   public int[] checar_rx(int bytes_esperados) throws InterruptedException{
		   	int numBytesAvailable = 0;
			int[] respuesta = new int[2];
			int espera = 0;
			byte[] readData = new byte[1];
			if(estado()){
				Thread.sleep(50); 	    				
				do{
	   				numBytesAvailable = ftDev.getQueueStatus();
	   				Thread.sleep(10);
		   			espera++;
	   			}while(espera < espera_checar_rx);
				if (numBytesAvailable > 0){
					ftDev.read(readData, 1);
				}
			}
			respuesta[0] = numBytesAvailable;
			// Index 1 is 0 when nothing was read. Index 0 is the count seen before that byte was
			// taken.
			respuesta[1] = readData[0];
			return respuesta;
		}
	   
	   
	   public int[] recibir(int bytes_leer) throws InterruptedException{
			byte[] readData = new byte[bytes_leer];
			if(estado()){
	   			// Waits up to 1000 ms for the requested bytes.
	   			int bytes_recibidos = ftDev.read(readData, bytes_leer,1000);
	   			Toast.makeText(DeviceInformationContext,
						"Se leyeron " + Integer.toString(bytes_recibidos) + " bytes",
						Toast.LENGTH_SHORT).show();
	   		}
			// When estado() is false, the result is still bytes_leer entries, all 0.
			int[] readDataI = new int[bytes_leer];
			for (int x =0; x< readData.length; x++){
				/*
				 * El dato recibido es un byte: -128 - 127;
				 * El dato a convertit es entero 0-255
				 */
				readDataI[x] = 0x000000FF & readData[x];
			}
			return  readDataI;
		}
	   
	   public long cmd_16(byte comando, short dato){
			long respuesta = 0;
			// Big-endian split. dato 0x1234 is sent as comando, 0x12, 0x34.
			byte hbyte = (byte)(dato >> 8);
			byte lbyte = (byte)(dato);
			byte[] e = {comando, hbyte, lbyte};
			enviar(e);
			return respuesta;
		}
		public int[] adc(String modo) throws InterruptedException {
			String respuesta = ""; 
			
			// Command 0x03 with a zero argument. The same frame is used for both modes.
			byte[] e = {0x03, 0x00, 0x00};
			int[] datos = new int[200];
			int[] re;
			ReadEn();
			if(modo.equals("solicitar")){
				enviar(e);
			}else if(modo.equals("recibir")){
				// Holds the read thread's lock, so that thread cannot take the reply.
				synchronized(ftDev) {
				enviar(e);
				re = checar_rx(201);
				if(re[0] <= 0 || re[1] != 7){
					adc_recibio = false;
				}else{
					respuesta = "XBytes disponibles: " + Integer.toString(re[0])+", 1er Byte: " + Integer.toString(re[1]) + "\n";
					// checar_rx has already consumed the first byte, so one fewer is read. A queue
					// of 201 yields the first byte plus 200 values, which matches the size of
					// datos.
					datos = recibir(re[0]-1);
					for (int s=0; s<datos.length; s++){
						respuesta += Integer.toString(s) + "->["+ Integer.toString(datos[s]) +"]";
					}
					adc_recibio = true;
				}
				}
				AlertDialog.Builder dialog = new AlertDialog.Builder(
						DeviceInformationContext);
				dialog.setMessage(respuesta);
				dialog.setCancelable(true);
				dialog.show();
			}
			return datos;
		}
	   
		//Configuracion
		/*
		 * 
		 * Necesita configurarse antes de utilizarse
		 * 
		 * SetConfig()
		 * ReadEn()
		 * 
		 * 
		 */	
   
	   public void SetConfig() {
		   // ftDev must already be set by connectFunction; the open check cannot run on null.
		   if(ftDev.isOpen() == false) 
		   {
		    		Log.e("j2xx", "SetConfig: device not open");
		    		return;
		   }

		   // configurar puerto
		   // reset to UART mode for 232 devices
		   ftDev.setBitMode((byte) 0, D2xxManager.FT_BITMODE_RESET);

		   // UART at 9600 baud, 8 data bits, 1 stop bit, no parity, no flow control.
		   ftDev.setBaudRate(9600);

		   ftDev.setDataCharacteristics(D2xxManager.FT_DATA_BITS_8, D2xxManager.FT_STOP_BITS_1, D2xxManager.FT_PARITY_NONE);
		   ftDev.setFlowControl(D2xxManager.FT_FLOW_NONE, (byte) 0x0b, (byte) 0x0d);
		   uart_configured = true;
		   Toast.makeText(DeviceInformationContext, "Dispositivo Configurado", Toast.LENGTH_SHORT).show();

		   if(true == ftDev.isOpen())	{
			   currentIndex = openIndex;
			   
			   // The flag guard ensures only one read thread is started per connection.
			   // disconnectFunction clears the flag to end that thread.
			   if(false == bReadThreadGoing) {
			    // Set before start, so the new thread's loop sees it.
			    bReadThreadGoing = true;
			    read_thread = new readThread(handler);
			    read_thread.start();
			   }
			  }
		   // The input task is restarted last, after the read thread exists.
		   ReadEn();
		   return;
	 }   
	   
       public void GetDeviceInformation() throws InterruptedException {
      	
   	  devCount = ftdid2xx.createDeviceInfoList(DeviceInformationContext);
       Log.i("FtdiModeControl", "Device number = "+ Integer.toString(devCount));
		if(devCount > 0) {
   		 D2xxManager.FtDeviceInfoListNode[] deviceList = new D2xxManager.FtDeviceInfoListNode[devCount];
   		 ftdid2xx.getDeviceInfoList(devCount, deviceList);                                                             		 
   	}
   	  else
			Toast.makeText(DeviceInformationContext, "Ningun dispositivo conectado", Toast.LENGTH_LONG).show();
	     
   	return;
}
       
       /**
        * A no-argument Handler is bound to the Looper of the thread that constructs Program, so
        * handleMessage runs there.
        */
       final Handler handler = new Handler() {
	        @Override
			public void handleMessage(android.os.Message msg) { 		
				
				r = "Data: ";
				if(iavailable>0) {
					for (int x =0; x< readData.length; x++){
						r += "[" + x + "]=" + readData[x] + ", ";
					}
				}				
			}
		}; 
	/**
	 * Low-priority poller. Every 50 ms it drains up to readLength bytes into readData and notifies
	 * the handler.
	 */
	private class readThread extends Thread {
		Handler mHandler;
		
		readThread(Handler h) { 
			mHandler = h;
			this.setPriority(MIN_PRIORITY);
		}
		@Override
		public void run() {
			
			int[] readDataI= null;
						
			while(true == bReadThreadGoing) {						
				
				try { Thread.sleep(50); } catch(InterruptedException e) { }

				// Shares this lock with disconnectFunction, connectFunction and adc.
				synchronized(ftDev) {				

					iavailable = ftDev.getQueueStatus();
				
					if (iavailable > 0) {						
						// Caps a read at readLength (512) to fit readData. Any excess stays queued
						// for the next pass.
						if(iavailable > readLength){
							iavailable = readLength;						
					}				

					ftDev.read(readData, iavailable);
					readDataI = new int[iavailable];
					for (int i =0; i< iavailable; i++){
						
						/*
						 * El dato recibido es un byte: -128 - 127;
						 * El dato a convertit es entero 0-255
						 */
						 readDataI[i] = 0x000000FF & readData[i];
					}				
					// The message carries no data. The handler reads the shared readData and
					// iavailable fields.
					Message msg = mHandler.obtainMessage();
					mHandler.sendMessage(msg);
					} // end of if(iavailable > 0) {
				} // end of synchronized(ftDev) {
			} // end of while(true == bReadThreadGoing) {
		} // end of run()
	} // end of private class readThread extends Thread {

}
