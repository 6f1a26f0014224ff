/*
 * Runs an oscilloscope screen over a USB serial adapter opened through D2xxManager: it keeps
 * settings in SharedPreferences, sends them as 3-byte commands, requests sample frames and draws
 * them with frequency and period readouts. onStart starts two timers, one that reconnects and
 * configures the port every 2 s and one that marks every setting as unsent every 1.5 s; onStop and
 * onDestroy cancel them and close the port. The Start button launches readThread, which
 * alternately requests and reads a 207-byte frame and posts a message to handler. On the UI
 * thread, handler first sends pending settings through carga_config, then unpacks the samples into
 * datos_orden, invalidates the Lienzo view, which draws grid and trace, and shows the measured
 * period. Connection state lives in devCount, estado_conexion and currentIndex, and estado() gates
 * every write made through enviar.
 */
package com.jalnovik.osciloscopio;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ftdi.j2xx.D2xxManager;
import com.ftdi.j2xx.FT_Device;

import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;

public class DeviceInformationFragment extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener{

	/**
	 * Used by ConfigVidPid, DeviceConected, connectFunction and GetDeviceInformation to register,
	 * scan and open devices.
	 */
	D2xxManager ftdid2xx;

	
	/**
	 * Labels indexed by base_tiempo_index, sensitividad_index and flanco_disparo; the same indices
	 * select the device commands in carga_config.
	 */
	String[] base_tiempo_list;
	String[] sensibilidad_list;
	String[] flanco_disparo_list;
	
	TextView txtFrecuencia;
	TextView txtPeriodo;
	TextView txtSensibilidad;
	TextView txtBaseTiempo;
	TextView txtFlancoDisparo;
	TextView textView1;
	
	Button cmdIniciar;
	Button cmdDetener;
	Button cmdMostrar;
	
	LinearLayout LlayoutCuadricula;
	LinearLayout Pantalla;
	LinearLayout LGeneral;
	LinearLayout LMas;
	
	Button cmdGeneral;
	Button cmdMas;
	
	CheckBox ver_trigger;
	CheckBox chkNoiseReject;
	CheckBox chk_centrar_referencias;
	SeekBar trigger_level;
	SeekBar offset;
	SeekBar noiseRejectTrack ;
	SeekBar tCapturaSenalTrack;
	
	int contPrueba = 0;
	
	  /**
	   * Each setting has a _prev twin holding the value last sent; carga_config sends a setting
	   * whenever the two differ, and asegurarConfiguracion sets the twins to -1 to force a resend.
	   */
	  private int offset_val=0;
	  private int offset_val_prev=0;
	  
	  private int sensitividad_index=0;
	  private int sensitividad_index_prev=0;
	  private int base_tiempo_index=0;
	  private int base_tiempo_index_prev=0;
	  private int flanco_disparo=0;
	  private int flanco_disparo_prev=0;
	  private long  trigger_val=0;
	  private long  trigger_val_prev=0;
	  /**
	   * Value sent with command 7, set per time base index 5 to 11 in carga_config.
	   */
	  private long PR1=24;
	  private long PR1_prev=24;
	  private int noise_reject_val=0;
	  private int noise_reject_val_prev=0;
	  /**
	   * Pause in ms between readThread passes; the track maps progress p to p + 100, so values set
	   * from the track are at least 100.
	   */
	  private int t_captura_senal=100;
	  /**
	   * Layout of the last configured capture, glob_adc_layers blocks of glob_adc_layer_samples
	   * values, used by handler to put the frame in order; 1 × 200 matches the default time base
	   * index 4.
	   */
	  int glob_adc_layers = 1;
	  int glob_adc_layer_samples= 200;
	  
	  
	  SharedPreferences configuracion;
	  SharedPreferences.Editor config_edit;
	  
	  boolean capturando=false;
	  /**
	   * datos_orden holds the 200 points Lienzo draws; handler declares a local datos that hides
	   * this field.
	   */
	  public int[] datos=new int[200];
	  public int[] datos_orden=new int[200];
	  Button cmdReadDis, cmdReadEn;
	
	
	
	/**
	 * Used by SignalCapture; detenerDispositivo removes tarea from this handler's queue.
	 */
	Handler handlerCapturaSenal;
	Runnable tarea;

	/**
	 * Static, so the context given to the two-argument constructor is shared by every instance of
	 * this fragment.
	 */
	static Context DeviceInformationContext;

	FT_Device ftDev = null;
	/**
	 * -1 after disconnectFunction, 0 after iniciarDispositivo so DeviceConected rescans, otherwise
	 * the number of devices found; estado() treats 0 or less as disconnected. currentIndex is the
	 * open port index or -1; openIndex is only ever 0 here.
	 */
	int devCount = -1;
	int currentIndex = -1;
	int openIndex = 0;

	boolean estado_conexion = false;
	
	/**
	 * Toggled between 1 and 0 by EnableRead; 1 follows a purge and restart of the input task.
	 */
	static int iEnableReadFlag = 1;
	/**
	 * Number of 10 ms polls checar_rx makes after its 50 ms pause, set per time base in
	 * carga_config; 45 polls give about 500 ms.
	 */
	public int espera_checar_rx = 50;
	/**
	 * 207 = 1 leading byte + 200 samples + 3 + 3 timer bytes, matching the offsets handler reads.
	 */
	public int readLength = 207;
	public int readcount = 0;
	public int iavailable = 0;
	/**
	 * Loop flag for readThread: set by Start, cleared by Stop and disconnectFunction; the thread
	 * ends at its next check.
	 */
	public boolean bReadThreadGoing = false;
	public readThread read_thread;
	
	/**
	 * readData is filled by readThread under the ftDev lock and read by handler; readDataI is its
	 * unsigned copy.
	 */
	byte[] readData;
	int[] readDataI;

	String r = "";
	int queRecibio = 0;
	boolean uart_configured = false;

	/**
	 * Inset in pixels shared by the grid, the trace and the trigger line.
	 */
	public float margen=10;
	
	int ColorFondoPantalla;
	int ColorCuadricula;
	int ColorTrazoSenal;
	int ColorEscalaCentral;
	int ColorLineaDisparo;
	
	View activityPantalla;
	
	public DeviceInformationFragment() {
	}
	
	  

	  /**
	   * Created with the no-argument Handler constructor, so messages run on the looper of the
	   * thread that builds the fragment; readThread's empty messages only signal that readData
	   * holds a new frame.
	   */
	  final Handler handler = new Handler() {
	    public void handleMessage(Message msg) {
	    	  // carga_config sends at most one setting per call, so looping until it returns false
	    	  // sends every pending setting before drawing; it returns false at once when not
	    	  // connected.
	    	  while (carga_config()){
	  	  	 	
	  	  	 	}
		      // Unsigned copy: a byte that Java reads as -56 becomes 200 here.
		      readDataI = new int[readLength];		      
		      for (int x=0;x<readData.length ;x++){
		    	 readDataI[x] = readData[x] & 0xFF  ;
		      }
		      
		      long TMR3=0;
			  long PR3=65535;
			  // Timer 3 counts in 33 ns ticks and each overflow adds PR3 = 65535 ticks.
			  float tick_TMR3=33;
		      
		      float frecuencia;
		      double periodo;
		      DecimalFormat df = new DecimalFormat("#0.000");
		      String resultado_frecuencia;
		      String resultado_periodo;
		      String unidad="Hz";
		      String unidad_periodo = "ns";
		      // Write position in datos_orden, which also counts how many points were filled.
		      int pdatos=0;
		      
		      // bytes 1..200 carry the samples, grouped by layer
		      int [] datos=new int[200];
		      for (int y=1;y<=200;y++){
		    	  
		    	  datos[y-1]=  readDataI[y] & 0xFF;
		      }
		     
		      
		      // Output k takes sample k / layers of layer k % layers, so with 2 layers of 100 the
		      // order is datos[0], datos[100], datos[1], datos[101] and so on. The layout comes
		      // from the carga_config calls just above.
		      for (int pmuestra=0;pmuestra< glob_adc_layer_samples;pmuestra++){
		    	
		    	  for (int pcapa=0;pcapa<glob_adc_layers;pcapa++){		    		  
		    		  int capa_pos = pmuestra + (glob_adc_layer_samples*pcapa);		    		 
		    		  datos_orden[pdatos] = datos[capa_pos];
		    		  pdatos++;
		    	  }
		      }
		      
		      // When layers × samples is below 200 (3 × 66 = 198 for time base index 2), the
		      // remaining positions repeat the last written sample, datos_orden[pdatos-1], so the
		      // trace still has 200 points.
		      if (pdatos<199){
		    	  for (int da=pdatos;da<200;da++){
		    		  datos_orden[da]=datos_orden[pdatos-1];
		    	  }
		      }
		     
		      // Only schedules Lienzo.onDraw, which reads datos_orden.
		      Redraw();
		      
		      // bytes 201..203: timer 3 count, bytes 204..206: timer 3 overflows
		      int[] r = new int[3];
		      r[0]= readDataI[201] ;		    
		      r[1]= readDataI[202] ;		   
		      r[2]= readDataI[203] ;
		      
		      // Count is byte 202 (high) and 203 (low): 0x76, 0x5F give 30303.
		      TMR3 = (r[1]<<8) + r[2]  ;
		     		      
		      
		      
		      int[] rb = new int[3];
		      rb[0]= readDataI[204] ;		    
		      rb[1]= readDataI[205] ;		   
		      rb[2]= readDataI[206] ;
		      
		     
		      // The overflow count comes from byte 205 alone.
		      int trm3_desborde=rb[1];		      
		      
		      // Count 30303 with no overflows gives 30303 × 33 = 999999 ns, so periodo =
		      // 0.000999999 s and frecuencia ≈ 1000.001 Hz, shown as 1.000 Khz; a zero count gives
		      // period 0 and an infinite frequency.
		      long ticks_totales=TMR3+(trm3_desborde*PR3);  		      
		      periodo = (ticks_totales*tick_TMR3)/(1000*1000*1000);
		      frecuencia = 1/(float) periodo;
		      
		      
		      // Scales to the largest unit that keeps the value above 1; at 1000 Hz or below it
		      // stays in Hz.
		      if (frecuencia > 1000000){
		    	  frecuencia = frecuencia / (1000000);
		    	  unidad = "Mhz";
		      }
		      else if(frecuencia >1000){
		    	  frecuencia = frecuencia / 1000;
		    	  unidad = "Khz";
		      }
		      
		      // Back to nanoseconds before choosing ms, us or ns; the example above shows as
		      // 999.999 us.
		      periodo = periodo * 1000 * 1000 * 1000;
		      
		      if(periodo > 1000*1000){
		    	  unidad_periodo = "ms";
		    	  periodo = periodo / (1000*1000);
		      }
		      else if(periodo> 1000){
		    	  unidad_periodo = "us";
		    	  periodo = periodo / 1000;
		      }
		      
		      // The #0.000 pattern always prints three decimals and at least one integer digit.
		      resultado_frecuencia="Frecuencia: "+df.format(frecuencia)+" "+unidad;
		      resultado_periodo="Periodo: "+df.format(periodo)+" "+unidad_periodo;
		      
		      txtFrecuencia.setText(resultado_frecuencia);
		      txtPeriodo.setText(resultado_periodo);
	     
	    
	    }};  	
	
	/**
	 * Android recreates fragments through the no-argument constructor, which leaves ftdid2xx null;
	 * onCreateView then takes the activity and its D2xxManager.
	 */
	@SuppressLint("ValidFragment")
	public DeviceInformationFragment(Context context, D2xxManager ftdi) {
		DeviceInformationContext = context;
		ftdid2xx = ftdi;

	}

	/**
	 * Reads the index argument, 0 when the bundle has no such key.
	 */
	public int getShownIndex() {
		return getArguments().getInt("index", 0);
	}
	

	/**
	 * Builds the UI, loads saved state and registers the USB-detach receiver; connection starts
	 * later, in onStart.
	 */
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
	
	    // No container means the fragment is not shown, so no view is built.
	    if (container == null) {	        
	        return null;
	    }
	    
	    super.onCreate(savedInstanceState);
	    

		View v = inflater.inflate(R.layout.device_information,container,false);
		
	    // Sized to readLength before any capture can run.
	    readData = new byte[readLength];
		readDataI= new int[readLength];
		 
	    // Path for the no-argument constructor: the activity becomes the shared context.
	    if (ftdid2xx == null) {
	    	DeviceInformationContext = getActivity();
	    	ftdid2xx = D2xxManager.getInstance(DeviceInformationContext);
	    }
	    	IntentFilter filter = new IntentFilter();				
			filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
			
			// Registered on the application context; onDestroy unregisters the same receiver
			// object from it.
			DeviceInformationContext.getApplicationContext().registerReceiver(mUsbPlugEvents, filter);
		
		configuracion=DeviceInformationContext.getSharedPreferences("configuracion", Context.MODE_PRIVATE);
		config_edit=configuracion.edit();


		
	    // List order is the index order carga_config decodes, so reordering changes what a saved
	    // index sends.
	    sensibilidad_list = new String[] { "25 mV/div", "50 mV/div", "125 mV/div", "250 mV/div",  "500 mV/div" , "1.25 V/div" ,  "2.5 V/div"};
	    base_tiempo_list = new String[] { "5 us/div", "6.25 us/div", "8 us/div", "12.5 us/div", "25 us/div", "50 us/div", "100 us/div" , "500 us/div" , "1 ms/div" , "10 ms/div" , "25 ms/div" , "40 ms/div"};
	    flanco_disparo_list = new String[] { "Ascendente", "Descendente"};
	    
		txtFrecuencia = (TextView) v.findViewById(R.id.txtFrecuencia);
		txtPeriodo = (TextView) v.findViewById(R.id.txtPeriodo);
		
		txtSensibilidad = (TextView) v.findViewById(R.id.txtSens);
		txtBaseTiempo = (TextView) v.findViewById(R.id.txtBaseTiempo);
		txtFlancoDisparo = (TextView) v.findViewById(R.id.txtFlancoDisparo);
		
	
		cmdIniciar = (Button) v.findViewById(R.id.cmdStart);
		cmdDetener = (Button) v.findViewById(R.id.cmdStop);
		
		LGeneral = (LinearLayout) v.findViewById(R.id.LGeneral);
		LMas = (LinearLayout) v.findViewById(R.id.LMas);
		
		cmdGeneral = (Button) v.findViewById(R.id.cmdGeneral);
	    cmdGeneral.setOnClickListener(this);
		cmdMas= (Button) v.findViewById(R.id.cmdMas);
	    cmdMas.setOnClickListener(this);		
		
		trigger_level = (SeekBar) v.findViewById(R.id.trigger_level);
		offset = (SeekBar) v.findViewById(R.id.offset);
		noiseRejectTrack = (SeekBar) v.findViewById(R.id.noiseRejectTrack);
		tCapturaSenalTrack = (SeekBar) v.findViewById(R.id.tCapturaSenalTrack);
		
		ver_trigger = (CheckBox) v.findViewById(R.id.ver_trigger);
		ver_trigger.setOnCheckedChangeListener(this);
		chkNoiseReject = (CheckBox) v.findViewById(R.id.chkNoiseReject);
		chkNoiseReject.setOnCheckedChangeListener(this);
		
		// Runs after the views are found and before the seek bar listeners are attached, so
		// restoring progress does not reach onProgressChanged.
		cargar_estados();
		
		cmdIniciar.setOnClickListener(this);
		cmdDetener.setOnClickListener(this);
		trigger_level.setOnSeekBarChangeListener(this);
		offset.setOnSeekBarChangeListener(this);
		noiseRejectTrack.setOnSeekBarChangeListener(this);
		tCapturaSenalTrack.setOnSeekBarChangeListener(this);
		
		
		
		
		// iniciarDispositivo and detenerDispositivo both cancel these, so they must exist before
		// onStart; iniciarDispositivo then replaces them.
		tmrConfiguracion = new Timer();
		tmrConexion = new Timer();
		
		handlerCapturaSenal = new Handler();
		
		LlayoutCuadricula = (LinearLayout) v.findViewById(R.id.cuadricula);
		cuadricula = LlayoutCuadricula.findViewById(1);
		
		
		// Drawing surface; Redraw finds it again by id 1.
		Lienzo fondo = new Lienzo(getActivity());
		fondo.setId(1);
		LlayoutCuadricula.addView(fondo);
		
		
		
		
		
		return v;	
	
	}
	
	/**
	 * Defaults are offset 0, trigger 64, rising edge, sensitivity index 6 (2.5 V/div), time base
	 * index 4 (25 us/div) and a 100 ms pause; noise rejection always starts at 0 with its track
	 * disabled. A stored index outside its list throws ArrayIndexOutOfBoundsException.
	 */
	public void cargar_estados(){
	
		ver_trigger.setChecked(true);
		
		
		// Ranges 0..255 for offset and 0..1023 for trigger are the values carga_config sends.
		offset.setMax(0+255);
		offset_val=configuracion.getInt("offset", 0);
		offset.setProgress(offset_val);
		
		trigger_level.setMax(0+1023);
		trigger_val=configuracion.getInt("trigger", 64);
		trigger_level.setProgress((int)trigger_val);
		flanco_disparo=configuracion.getInt("flanco_disparo", 0);

		sensitividad_index=configuracion.getInt("sensibilidad", 6);
		base_tiempo_index =configuracion.getInt("base_tiempo", 4);
		
		noise_reject_val=0;
		noiseRejectTrack.setEnabled(false);
		
		t_captura_senal=configuracion.getInt("t_captura_senal", 100);
		
		txtSensibilidad.setText("Sensibilidad: "+sensibilidad_list[0+sensitividad_index]);
		txtBaseTiempo.setText("Tiempo: "+base_tiempo_list[0+base_tiempo_index]);
		txtFlancoDisparo.setText("Flanco: "+flanco_disparo_list[0+flanco_disparo]);
		
		ColorFondoPantalla = configuracion.getInt("colorFondoPantalla", Color.BLACK);
		ColorCuadricula= configuracion.getInt("colorCuadricula", Color.GRAY);
		ColorTrazoSenal = configuracion.getInt("colorTrazoSenal", Color.GREEN);
		ColorEscalaCentral =configuracion.getInt("colorEscalaCentral", Color.LTGRAY);
		ColorLineaDisparo = configuracion.getInt("colorLineaDisparo", Color.YELLOW);
		
	}
	  Timer tmrConfiguracion,tmrConexion;
	  
	  /**
	   * Only schedules a redraw; callers must be on the UI thread, as handler and
	   * onProgressChanged are.
	   */
	  public void Redraw() {
		  	 LlayoutCuadricula.findViewById(1).invalidate(); 
	    }

	
	/**
	 * Draws length − 1 connected segments across the width inside the margins; with 200 samples
	 * the x step is (width − 20) / 199. Value 0 sits at alto − margen and each unit rises alto /
	 * 255 pixels: with alto 510, esp_y is 2 and a sample of 128 lands at y = 500 − 256 = 244.
	 */
	public void senal(Canvas canvas, int[] muestras){
		  
		  float ancho= canvas.getWidth();
		  float alto=canvas.getHeight();
		  float y_inicial=alto-margen;
		  float x_punto=margen;
		  
		  float max_eje_x =	ancho-(2*margen);
		  float max_eje_y= alto ;
		  float cuadros_x=muestras.length-1;
		  float cuadros_y=255;
		  float esp_x=max_eje_x/cuadros_x;
		  float esp_y=max_eje_y/cuadros_y;
		  
		  int ancho_linea=1;
		  Paint pincel1=new Paint();
		 
		  pincel1.setColor(ColorTrazoSenal);
   		  
		  pincel1.setStrokeWidth(ancho_linea);
		  
		  float y_punto;
		  float x1,y1,x2,y2;
		  for (int pt=0;pt< (muestras.length-1) ;pt++){
			 
			  y_punto=y_inicial-(muestras[pt]*esp_y);
			  x1 = x_punto;
			  y1 = y_punto;
			  x_punto = x_punto +esp_x;
			  y_punto=y_inicial-(muestras[pt+1]*esp_y);
			  x2 = x_punto;
			  y2 = y_punto;
			  						  
			  canvas.drawLine(x1,y1,x2,y2, pincel1);	
			  
			  
		  }
	  }
	  
	  
		View cuadricula;
	  
	  /**
	   * Paints the background, an 8 × 10 division grid whose middle lines are 2 px wide in
	   * ColorEscalaCentral, tick marks on those middle lines and, when ver_trigger is checked, the
	   * trigger level line.
	   */
	  public void cuadricula(Canvas canvas){
		  
		  canvas.drawColor(ColorFondoPantalla);
		  
		  float ancho= canvas.getWidth();
		  float altura_canvas=canvas.getHeight();
		  float centrar= (altura_canvas/2);
		  float alto=centrar+centrar;
		  float x1,y1,x2,y2,inicioxy;
		  inicioxy=margen;
		  
		  float cuadros_x=10;
		  float cuadros_y=8;
		  float separacion = (alto-(2*margen))/cuadros_y;
		  
		  int ancho_linea=1;
		  Paint pincel1=new Paint();
		  pincel1.setColor(ColorCuadricula);
		  
    	  			
		  float e_total=margen;
		  // Nine horizontal lines for eight divisions; y == 5 is the center line.
		  for (int y=1;y<=(cuadros_y+1);y++){
			 
			  if (y==(cuadros_y/2)+1){
				  ancho_linea=2;
				  pincel1.setColor(ColorEscalaCentral);
			  }
			  else{	
				  ancho_linea=1;
				  pincel1.setColor(ColorCuadricula);
			  }
			  pincel1.setStrokeWidth(ancho_linea);
			 
				 x1=inicioxy;
				 y1=e_total;
				 x2= ancho - inicioxy;
				 y2=e_total;
				 
				 canvas.drawLine(x1,y1,x2,y2, pincel1);
			 
		  	  e_total=e_total+separacion;
		  }
	  	  
		  cuadros_x=10;
		  cuadros_y=10;
		  
		  separacion = (ancho-(2*margen))/cuadros_x;
		  
		  e_total=margen;
		  // Eleven vertical lines for ten divisions; x == 6 is the center line.
		  for (int x=1;x<=(cuadros_x+1);x++){
		  x1=e_total;
		  y1=inicioxy;
		  x2=e_total;
		  y2= alto -inicioxy ;
		  
		  if (x==(cuadros_x/2)+1){
			  ancho_linea=2;
			  pincel1.setColor(ColorEscalaCentral);
		  }
		  else{	
			  ancho_linea=1;
			  pincel1.setColor(ColorCuadricula);
		  }
		  pincel1.setStrokeWidth(ancho_linea);
		  canvas.drawLine(x1,y1,x2,y2, pincel1);
		  
		 
		  
		  
		 e_total=e_total+separacion;
		  }
		  
		   // small ticks along the horizontal center line
		   cuadros_x=50;
		   separacion=(ancho-(2f*margen))/cuadros_x;
		   e_total=margen;
		   float xz;
		   ancho_linea=1;
		   // Each division is split into 5 steps and the first step of each is skipped because it
		   // falls on a grid line, giving 4 ticks per division, 40 in all, each 6 px tall.
		   for (float x=1;x<=(cuadros_x/5);x++){
			   pincel1.setColor(ColorEscalaCentral);
			   int pixelsBetween=5;
			   for (xz=1;xz<=(pixelsBetween);xz++){
				   if(xz>1){
					    x1=e_total;
					    y1=(alto/2)-3;
					    x2=e_total;
					    y2= (alto/2)+3 ;
					    
					    pincel1.setStrokeWidth(ancho_linea);
					    canvas.drawLine(x1,y1,x2,y2, pincel1);					    
				   }
				   e_total=e_total+separacion;
			   }
		   }
		  
		   // small ticks along the vertical center line
		   cuadros_y=40;
		   separacion=(alto-(2f*margen))/cuadros_y;
		   e_total=margen;
		   // Same scheme vertically: 40 steps over 8 divisions give 32 ticks.
		   for (float y=1;y<=(cuadros_y/5);y++){
			   pincel1.setColor(ColorEscalaCentral);
			   int pixelsBetween=5;
			   for (xz=1;xz<=(pixelsBetween);xz++){
				   if(xz>1){
					    y1=e_total;
					    x1=(ancho/2)-3;
					    y2=e_total;
					    x2= (ancho/2)+3 ;
					    
					    pincel1.setStrokeWidth(ancho_linea);
					    canvas.drawLine(x1,y1,x2,y2, pincel1);					    
				   }
				   e_total=e_total+separacion;
			   }
		   }
		   
		   
		   pincel1.setStrokeWidth(1);
		   
		  
			  if (ver_trigger.isChecked()){
		
					   
		   // Maps progress 0..1023 onto the grid height with 1023 at the top margin: with alto
		   // 1043 and margen 10 the step is 1 px and progress 64 draws at y = 959 + 10 = 969.
		   float max_trigger= trigger_level.getMax();
		   float espacio_trigger=(alto-(margen*2))/max_trigger;
		   float trigger_pos=(max_trigger-trigger_level.getProgress())*espacio_trigger;
		   
		   x1=inicioxy;
		   y1=trigger_pos+(margen);
		   x2=ancho - inicioxy;
		   y2=trigger_pos+margen;
		   pincel1.setStrokeWidth(1);
		   pincel1.setColor(ColorLineaDisparo);
		   
		   canvas.drawLine(x1,y1,x2,y2, pincel1);
			  }
		   
			  
		    
		  
	  }
	  
   /**
    * Draws the grid first, then the trace over it, on every invalidate.
    */
   class Lienzo extends View{
	   public Lienzo(Context context) {
	    	 super(context);
	    }
	    
	    protected void onDraw(Canvas canvas){	    
	    	cuadricula(canvas);
	    	senal(canvas,datos_orden);
	    	  }
	}

	/**
	 * Start needs an open port and Stop only clears the loop flag; General and Más swap which
	 * options panel is visible and disable the button of the panel shown.
	 */
	public void onClick(View v) {
		switch(v.getId()){			
		
		case R.id.cmdStart:
			if(!estado_conexion)
			{
				Toast.makeText(DeviceInformationContext, "El dispositivo no esta conectado", Toast.LENGTH_LONG).show();
			} else {
				// A new readThread is started only when none is running. Stop only clears the
				// flag, so the old one is waited for before the new one starts.
				if(false == bReadThreadGoing)
				{
					if (read_thread != null) {
						try {
							read_thread.join();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					cmdIniciar.setEnabled(false);
					cmdDetener.setEnabled(true);
					Toast.makeText(DeviceInformationContext, "Capturando...", Toast.LENGTH_LONG).show();
					
					bReadThreadGoing = true;
					read_thread = new readThread(handler);
					read_thread.start();
				}
				else{
					Toast.makeText(DeviceInformationContext, "Ya inicio la captura previamente!", Toast.LENGTH_LONG).show();
				}
			}
			break;
		case R.id.cmdStop:
			if(true == bReadThreadGoing){				
				bReadThreadGoing = false;
				cmdIniciar.setEnabled(true);
				cmdDetener.setEnabled(false);
				Toast.makeText(DeviceInformationContext, "Captura detenida...", Toast.LENGTH_LONG).show();				
			}
			break;
				
		case R.id.cmdGeneral:
			Toast.makeText(DeviceInformationContext, "Mostrando las opciones generales", Toast.LENGTH_SHORT).show();
				LMas.setVisibility(View.GONE);
				LGeneral.setVisibility(View.VISIBLE);
				cmdGeneral.setEnabled(false);
				cmdMas.setEnabled(true);
				
			break;
		case R.id.cmdMas:
				LGeneral.setVisibility(View.GONE);
				LMas.setVisibility(View.VISIBLE);
				
				Toast.makeText(DeviceInformationContext, "Mostrando mas opciones", Toast.LENGTH_SHORT).show();
				cmdGeneral.setEnabled(true);	
				cmdMas.setEnabled(false);
				
			break;
		default:
			break;
		}
	}

	/**
	 * Only the noise-rejection box acts: checking it takes the track's current value, unchecking
	 * it sets 0, which carga_config sends on its next call.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch(buttonView.getId()){			
		
		case R.id.chkNoiseReject:
			if (chkNoiseReject.isChecked()){
				noiseRejectTrack.setEnabled(true);
				noise_reject_val=noiseRejectTrack.getProgress();
			}
			else{
				noiseRejectTrack.setEnabled(false);
				noise_reject_val=0;
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Commits preferences after every change, including noise rejection, which is not stored.
	 * Trigger moves redraw only while Start is enabled, since during capture handler redraws each
	 * frame.
	 */
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	

	  
		switch(seekBar.getId()){			
		case R.id.noiseRejectTrack:
			noise_reject_val=noiseRejectTrack.getProgress();			
			break;

			
		case R.id.tCapturaSenalTrack:
			// Progress 0 maps to 100 ms; readThread reads this before every sleep.
			t_captura_senal=tCapturaSenalTrack.getProgress()+100;
			
			config_edit.putInt("t_captura_senal",tCapturaSenalTrack.getProgress()+100);
			break;
		case R.id.offset:
			
			
			offset_val=offset.getProgress();
			config_edit.putInt("offset",offset.getProgress());
			break;			
		
		case R.id.trigger_level:
			trigger_val=trigger_level.getProgress();
			config_edit.putInt("trigger",trigger_level.getProgress());
		
			if (cmdIniciar.isEnabled()){
				Redraw();
			}
			break;

		default:
			break;
	}
	
	// commit writes synchronously on every progress step.
	config_edit.commit();
	
	}
	
	public void onStartTrackingTouch(SeekBar seekBar) {
	
	}

	public void onStopTrackingTouch(SeekBar seekBar) {
	
	}
	
	
	/**
	 * Restarts connection handling: fresh timers, devCount 0 so DeviceConected rescans, VID/PID
	 * registration, then the 2 s connection timer.
	 */
	public void iniciarDispositivo(){
		// detenerDispositivo cancels the timers, and a cancelled Timer takes no new task.
		tmrConfiguracion.cancel();
		tmrConexion.cancel();
		tmrConfiguracion = new Timer();
		tmrConexion = new Timer();
		asegurarConfiguracion();
		devCount = 0;
		ConfigVidPid();
		DeviceConectedTimer();
	
	}
	/**
	 * Resets the buttons, closes the port, which also ends readThread's loop, cancels both timers
	 * and removes any posted tarea.
	 */
	public void detenerDispositivo(){
		cmdIniciar.setEnabled(true);
		cmdDetener.setEnabled(false);
		disconnectFunction();
		tmrConfiguracion.cancel();
		tmrConexion.cancel();
		handlerCapturaSenal.removeCallbacks(tarea);
	}
	
		/**
		 * On detach, rescans so devCount shows the remaining devices, then shuts the connection
		 * down, which leaves devCount at -1.
		 */
		private BroadcastReceiver mUsbPlugEvents = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {

				String action = intent.getAction();

				if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {


					try {
						GetDeviceInformation();
						detenerDispositivo();
					} catch (InterruptedException e) {
					       e.getMessage(); 
					       e.printStackTrace();
					}
						
				}

			}
		};
		
	    /**
	     * Pairs with onStop: each start rebuilds the timers and polls for the device again.
	     */
	    public void onStart() {
			super.onStart();
			
			try {
				iniciarDispositivo();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	    
	    public void onDestroy() {
			super.onDestroy();
			
		detenerDispositivo();
		// Uses the same application context the receiver was registered with.
		DeviceInformationContext.getApplicationContext().unregisterReceiver(mUsbPlugEvents);
		}
	    
	   
	    public void onStop() {
 			
	    	detenerDispositivo();
			
			super.onStop();
		}
	    
		public void onResume() {
			
			
			super.onResume();
		}
	
	/**
	 * Same connection start and stop as onStart and onStop, for callers outside the fragment.
	 */
	public void notifyUSBDeviceAttach()
	{
		iniciarDispositivo();
	}
	
	public void notifyUSBDeviceDetach()
	{
		detenerDispositivo();
	}
 
	
			// periodically clears the "previous" values so every setting is sent to the device again
			public void asegurarConfiguracion(){
					// Runs every 1500 ms on the UI thread. The previous values become -1, which no
					// setting takes, so carga_config resends every setting, 0 included.
					tmrConfiguracion.scheduleAtFixedRate(new TimerTask() {
					  @Override
					  public void run() {
					   getActivity().runOnUiThread(new Runnable() {						 
					   public void run() {
				      		offset_val_prev=-1;
				      		sensitividad_index_prev=-1;
				      		base_tiempo_index_prev=-1;
				      		trigger_val_prev=-1;
				      		flanco_disparo_prev=-1;
				      		noise_reject_val_prev=-1;
					   }
					  });					  
					  }
					}, 0000, 1500);
		}
			
			/**
			 * Every 2000 ms on the UI thread: when estado() is false and a device is listed, opens
			 * it and, once open, applies SetConfig; while connected it does nothing.
			 */
			public void DeviceConectedTimer(){
				
			tmrConexion.scheduleAtFixedRate(new TimerTask() {
				  @Override
				  public void run() {
				   getActivity().runOnUiThread(new Runnable() {
				  
				   public void run() {
				   
					   if (!estado()){
						   if(DeviceConected()){
							   connectFunction();			  
							   if (estado()){
								   SetConfig();							  
							   }
						   }
					   }
				   }
				  });
				  
				  }
				}, 0000, 2000);
	}
	
	
	
	/**
	 * Shared by readThread and SignalCapture to alternate steps; false means the next step sends a
	 * request.
	 */
	Boolean solicitado=false;
	public boolean adc_recibio=false;

	 // sends at most one changed setting per call; returns true if one was sent
	 private boolean carga_config(){
		 // Checked in a fixed order, offset, sensitivity, time base, trigger level, edge, noise
		 // rejection, so a full resend after asegurarConfiguracion takes six calls. Nothing is
		 // sent while estado() is false.
		 boolean cambio_hecho=false;
	 	if (estado())
	 	{
	 		if (offset_val != offset_val_prev)
	 		{
	 			cambio_hecho=true;
	 			long config=4096;
	 			// 4096 plus the offset shifted left 4: offset 128 gives 4096 + 2048 = 6144 =
	 			// 0x1800, sent as 1, 0x18, 0x00.
	 			long dac_config= config + (offset_val<<4) ;
	 			cmd_16((byte) 1, (short) dac_config);	
	 			offset_val_prev=offset_val;
	 		}
	 		
	 		else if (sensitividad_index!=sensitividad_index_prev){
	 			cambio_hecho=true;
	 			long config=64;
	 			
	 			int canal_1=0;
	 			int ganancia_1=0;							
				// Indices 0..2 pick channel 1 and 3..6 channel 0, each with gains 5, 3, 1, and 0
				// for index 6.
				switch(sensitividad_index){
				    case 0:
				    	canal_1=1;	ganancia_1=5;				   
				       	break;
				    case 1:
				    	canal_1=1;	ganancia_1=3;				   
				       	break; 
				    case 2:
				    	canal_1=1;	ganancia_1=1;				   
				       	break;
				    case 3:
				    	canal_1=0;	ganancia_1=5;	         	
				       	break;
				    case 4:
				    	canal_1=0;	ganancia_1=3;
				       	break;
				    case 5:
				    	canal_1=0;	ganancia_1=1;
				       	break;
				    case 6:
				    	canal_1=0;	ganancia_1=0;
				       	break;           		
				}      	
				
				// first word selects the channel, second one the gain
				long pga_config=  (1 + config << 8) + canal_1 ;
				// Addition binds before <<, so the words are (65 << 8) + channel and (64 << 8) +
				// gain; index 0 sends 16641 then 16389.
				cmd_16((byte) 2, (short) pga_config);
				
				pga_config=  (0 + config << 8) + ganancia_1 ;
				cmd_16((byte) 2, (short) pga_config);
    		
	 			sensitividad_index_prev=sensitividad_index;	        	
	 		}
	 		
	 		else if (base_tiempo_index!=base_tiempo_index_prev){
	 			
	 			cambio_hecho=true;
	 			
	 			long adc_trigger=1;
	 			int adc_layers = 0;
	 			int adc_layer_samples = 0;
	 			int adc_swtrg_pre_delay = 0;
	 			
	 			
	 			
	 			// Indices 0..4 split 200 samples into layers (5 × 40, 4 × 50, 3 × 66, 2 × 100, 1 ×
	 			// 200) with trigger mode 1; indices 5..11 use mode 12, one 200-sample layer and a
	 			// PR1 value. Slower bases give checar_rx more polls.
	 			switch(base_tiempo_index){
				    case 0:
						adc_layers=5;
						adc_layer_samples=40;
						adc_swtrg_pre_delay=8;						
						espera_checar_rx=10;
				       	break;
				    case 1:
						adc_layers=4;
						adc_layer_samples=50;
						adc_swtrg_pre_delay=10;
						espera_checar_rx=10;
				       	break; 
				    case 2:
						adc_layers=3;
						adc_layer_samples=66;
						adc_swtrg_pre_delay=13;
						espera_checar_rx=10;
				       	break;
				    case 3:
						adc_layers=2;
						adc_layer_samples=100;
						adc_swtrg_pre_delay=20;						
						espera_checar_rx=10;
				       	break; 
				    case 4:
						adc_layers = 1;
						adc_layer_samples = 200;
						adc_swtrg_pre_delay = 0;
						espera_checar_rx=10;
				       	break;
				    case 5:
				    	adc_trigger=12;
				    	PR1 = 80;
				    	espera_checar_rx=10;
				       	break; 
				    case 6:
				    	adc_trigger=12;
				    	PR1 = 160;
				    	espera_checar_rx=10;
				       	break;
				    case 7:
				    	adc_trigger=12;
				    	PR1 = 800;
				    	espera_checar_rx=10;
				       	break; 
				    case 8:
				    	adc_trigger=12;
				    	PR1 = 1600;
				    	espera_checar_rx=10;
				       	break; 
				    case 9:
				    	adc_trigger=12;
				    	PR1 = 16000;
				    	espera_checar_rx=15;
				       	break; 
				    case 10:
				    	adc_trigger=12;
				    	PR1 = 40000;
				    	espera_checar_rx=30;
				       	break;       
				    case 11:
				    	adc_trigger=12;
				    	PR1 = 64000;
				    	espera_checar_rx=45;
				       	break;      		
				}      	
	 			
		 			
		 				if (adc_trigger==1){
			 				// Layers in the high byte, samples per layer in the low byte: index 0
			 				// gives (5 << 8) + 40 = 1320. The pre-delay goes in the high byte of
			 				// command 10.
			 				long capas_muestras= ( (adc_layers<<8) + adc_layer_samples );
				 			cmd_16((byte) 9, (short) capas_muestras);	
				 			long pre_sample_delay=(adc_swtrg_pre_delay<<8)+0;
				 			cmd_16((byte) 10, (short) pre_sample_delay);	
			 				
		 				}
		 				else if (adc_trigger==12){
		 					// PR1 above 32767 wraps when cast to short, but cmd_16 still sends the
		 					// same two bytes: 64000 goes out as 0xFA, 0x00.
		 					cmd_16((byte) 7, (short) PR1);	
		 					long capas_muestras= ( 1<<8) + 200;
				 			cmd_16((byte) 9, (short) capas_muestras);	
				 			long pre_sample_delay=(0<<8)+0;
				 			cmd_16((byte) 10, (short) pre_sample_delay);	
				 			PR1_prev=PR1;
		 					adc_layers=1;
		 					adc_layer_samples=200;
		 				}
		 			
			 			// Trigger mode goes out after the layout commands in both branches.
			 			cmd_16((byte) 8, (short) adc_trigger);	
				 			
	 			base_tiempo_index_prev=base_tiempo_index;	   
	 			// These drive the reordering in handler; mode 12 forces them to 1 × 200.
	 			glob_adc_layers = adc_layers;
	 			glob_adc_layer_samples =adc_layer_samples;
	 		}
	 		
	 		else if (trigger_val != trigger_val_prev){
	 			cambio_hecho=true;	 			 			
    			
	 			// Level 64 goes out as 5, 0x00, 0x40.
	 			cmd_16((byte) 5, (short) trigger_val);	 			 			
	 			 			
	 			trigger_val_prev=trigger_val;	
	 			
	 		}
	 		else if (flanco_disparo!=flanco_disparo_prev){
	 			cambio_hecho=true;
	 			
	 			cmd_16((byte) 6, (short) flanco_disparo);	
	 			 			
	 			flanco_disparo_prev=flanco_disparo;	
	 			
	 		}
	 		else if (noise_reject_val!=noise_reject_val_prev){
	 			cambio_hecho=true;
	 			
	 			cmd_16((byte) 12, (short) noise_reject_val); 	 			
	 			 			
	 			noise_reject_val_prev=noise_reject_val;	
	 			
	 		}
	 	}
	
		 return cambio_hecho;
		 
	 }
	
	 
	/**
	 * Builds tarea, which on the UI thread runs one request or receive step like readThread and
	 * shows the received bytes in a toast; it is posted after t_captura_senal ms only when
	 * capturando is true.
	 */
	public void SignalCapture(){
		  
		  tarea = new Runnable(){
				
				public void run() {
					getActivity().runOnUiThread(new Runnable() {						 
						 public void run() {

							 if (estado()){
									
									if (solicitado==false){
										try {
											adc("solicitar");
											Toast.makeText(DeviceInformationContext, "ADC Solicitar", Toast.LENGTH_SHORT).show();
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
										solicitado=true;
									}
									else{
										try {
											adc("recibir");
											Toast.makeText(DeviceInformationContext, "ADC Recibir", Toast.LENGTH_SHORT).show();
											checar_rx(201);
										} catch (InterruptedException e) {
											e.printStackTrace();
										}										
										solicitado=false;
									}
								
									if (ftDev.getQueueStatus()>0){
																		
										String r="Leidos: ";
										ftDev.read(readData,201);													   
											    for (int x=0;x<readData.length ;x++){
											    	 r+="["+x+"]="+readData[x]+",";
											    	 
											    }
										Toast.makeText(DeviceInformationContext,"Abrir puerto ("+r+"): OK", Toast.LENGTH_LONG).show();
									}
								}
							 }});
				 
			 }};
			 
			if (capturando){
				handlerCapturaSenal.postDelayed(tarea, t_captura_senal );
			}
			 
		}
	  
	  /**
	   * Adds vendor 0x0403 and product 0x8250 with setVIDPID when no column of getVIDPID (row 0
	   * vendors, row 1 products) matches both; does nothing when ftdid2xx is null.
	   */
	  public void ConfigVidPid() {
			int iVid;
			int iPid;
			
			if(ftdid2xx != null) {
				if(devCount <= 0) {
				}
					
					String vidStr = "0403";
					
					iVid = Integer.parseInt(vidStr, 16); 
					
					String pidStr = "8250";
					
					iPid = Integer.parseInt(pidStr, 16); 
					
					int[][] arrayPIDVID = ftdid2xx.getVIDPID();
					int len_2 = arrayPIDVID[0].length;
					boolean vid_pid_establecido = false;
					
					for(int i = 0 ; i < len_2 ; i++) {
						if(arrayPIDVID[0][i] == iVid ) {
							if(arrayPIDVID[1][i] == iPid) {
								vid_pid_establecido =true;
							}
						}
					}
					
					if(vid_pid_establecido == false) {
						try {
							ftdid2xx.setVIDPID(iVid, iPid);
						} catch (NumberFormatException e1) {
							e1.printStackTrace();
						}
				}
				} 
			}
		
	  /**
	   * Rescans only when devCount is 0 or less, so a positive count stands until
	   * disconnectFunction or GetDeviceInformation change it. Returns false only for a count of
	   * exactly 0.
	   */
	  public boolean DeviceConected() {
			boolean resultado=true;
			if(devCount <= 0) {
				devCount = ftdid2xx.createDeviceInfoList(DeviceInformationContext);
				if(devCount > 0) {
					D2xxManager.FtDeviceInfoListNode[] deviceList = new D2xxManager.FtDeviceInfoListNode[devCount];
					ftdid2xx.getDeviceInfoList(devCount, deviceList);
					Toast.makeText(DeviceInformationContext,"Dispositivo conectado!", Toast.LENGTH_LONG).show();
					
				}
			}
			
			if (devCount == 0){
				resultado=false;
			}
				
			return resultado;
		}
	  
	  /**
	   * devCount -1 makes estado() false and currentIndex -1 lets connectFunction reopen index 0.
	   * estado_conexion is cleared here only when an open port is closed.
	   */
	  public void disconnectFunction() 
		{
			devCount = -1;
			currentIndex = -1;
			bReadThreadGoing = false;
			try {
				Thread.sleep(50);
			}catch(InterruptedException e) {
				e.printStackTrace();
			} 
			
			if(ftDev != null) 
			{
				// readThread reads under the same lock, so the close cannot overlap a read.
				synchronized(ftDev) 
				{
					if( true == ftDev.isOpen()) 
					{
					ftDev.close();
					estado_conexion=false;
					}
				}
			}
		}
	  
	  /**
	   * Opens port openIndex unless it is already current, in which case it only shows a toast.
	   * Success sets currentIndex and estado_conexion; the UART stays unconfigured until
	   * SetConfig.
	   */
	  public void connectFunction() 
		{
				// Port numbers in messages are 1-based.
				int portNumber = openIndex + 1;
					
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
					uart_configured = false;
				} else {
					Toast.makeText(DeviceInformationContext, "El puerto " + portNumber + " ya esta abierto", Toast.LENGTH_LONG).show();
					return;
				}
								
				if(ftDev == null)
				{
					Toast.makeText(DeviceInformationContext, "open device port("+portNumber+") NG, ftDev == null", Toast.LENGTH_LONG).show();			
					return;
				}
				
				if (true == ftDev.isOpen())
				{
					currentIndex = openIndex;
					Toast.makeText(DeviceInformationContext,"Abrir puerto ("+portNumber+"): OK", Toast.LENGTH_SHORT).show();
					estado_conexion=true;
				} else {
					Toast.makeText(DeviceInformationContext, "open device port("+portNumber+") NG", Toast.LENGTH_LONG).show();
					estado_conexion=false;
				}
		}
	  
		/**
		 * From the initial 1 the first call stops the input task; the next purges and restarts it.
		 */
		public void EnableRead()
		{
			iEnableReadFlag = (iEnableReadFlag + 1) % 2;

			if( iEnableReadFlag == 1 )
			{
				ftDev.purge((byte)2);
				ftDev.restartInTask();
			}
			else
			{
				ftDev.stopInTask();
			}
		}
		public void ReadEn(){
			ftDev.purge((byte)2);
			ftDev.restartInTask();
		}
		
		
		public void ReadDis(){
			ftDev.stopInTask();
		}
	
		
		/**
		 * Connected only when a device is counted and the port was opened; a count of 0 or less
		 * also clears estado_conexion.
		 */
		public boolean estado(){
			boolean estado=false;
			if(devCount <= 0) {
				estado_conexion=false;
				estado=false;
			}
			else{
				if (devCount > 0 && estado_conexion){	
					estado=true;
				}
			}
			return estado;
		}
		
		/**
		 * Returns bytes written, or 0 when not connected, so commands are dropped rather than
		 * queued.
		 */
		public int enviar(byte[] buffer)
		{
			int bytes_enviados = 0;
			if (estado()==true){			
			bytes_enviados = ftDev.write(buffer, buffer.length,true);
			}
			return bytes_enviados;
		}
		
		public int avaliable(){
			return ftDev.getQueueStatus();
		}
		
		/**
		 * Waits a fixed time: 50 ms, then espera_checar_rx polls 10 ms apart, at least one, so 10
		 * polls give about 150 ms. Returns the last queue size seen.
		 */
		public int checar_rx(int bytes_esperados) throws InterruptedException{
			int iavailable=0;
				int cont=0;
				if (estado()==true)
				{
					Thread.sleep(50);
					do {
						iavailable = ftDev.getQueueStatus();
						
						Thread.sleep(10);
						cont++;
						}
					while ( ( cont < espera_checar_rx) );	
				}
				
				return iavailable;
		}
		// sends a 3 byte command: command code followed by the 16 bit value, high byte first
		public long cmd_16(byte comando, short dato){
			// 16641 = 0x4101 goes out as command, 0x41, 0x01; only the low 8 bits of each shifted
			// value are kept. Always returns 0.
			long respuesta=0;
			byte byte0 = (byte) (dato >> 8);
			byte byte1 = (byte) dato;
		   	byte[] e = new byte[]{
		   			comando, byte0, byte1
		       };
		  	enviar(e);
			
		  	return respuesta;
	   }
		
		
		/**
		 * Both modes send the same command 3 with value 0; any other mode sends nothing.
		 */
		public void adc(String modo) throws InterruptedException{			
			byte[] e; 
			if(modo.equals("solicitar")){
				e = new byte[]{
			   			0x03, 0x00, 0x00
			       };
				enviar(e);
			}
			else if (modo.equals("recibir")){
		  		  e = new byte[]{
				   			0x03, 0x00, 0x00  	
				   		};
				enviar(e);
			}
			
		  
		}
	
		
		/**
		 * Called by the connection timer right after a successful open. Resets bit mode and sets
		 * 115200 baud, 8 data bits, 1 stop bit, no parity and no flow control; only logs when the
		 * port is closed.
		 */
		public void SetConfig() 
		{
			if( ftDev.isOpen() == false) {
				Log.e("j2xx", "SetConfig: device not open");
				return;
			}

							ftDev.setBitMode((byte) 0, D2xxManager.FT_BITMODE_RESET);

										ftDev.setBaudRate(115200);

				ftDev.setDataCharacteristics(D2xxManager.FT_DATA_BITS_8, D2xxManager.FT_STOP_BITS_1, 
						D2xxManager.FT_PARITY_NONE);
				
					ftDev.setFlowControl(D2xxManager.FT_FLOW_NONE, (byte) 0x0b, (byte) 0x0d);
				

				uart_configured = true;
				
				Toast.makeText(DeviceInformationContext,"Dispositivo Configurado", Toast.LENGTH_SHORT).show();
				
			
		}
		
		
	/**
	 * Rescans and stores the device count; shows a toast when none is found.
	 */
	public void GetDeviceInformation() throws InterruptedException
	{
		devCount = ftdid2xx.createDeviceInfoList(DeviceInformationContext);
		Log.i("FtdiModeControl", "Device number = " + Integer.toString(devCount));
		if(devCount > 0)
		{
			D2xxManager.FtDeviceInfoListNode[] deviceList = new D2xxManager.FtDeviceInfoListNode[devCount];
			ftdid2xx.getDeviceInfoList(devCount, deviceList);
		}
		else
		{
			Toast.makeText(DeviceInformationContext, "Ningun dispositivo conectado", Toast.LENGTH_LONG).show();
			
		
		}
		
	}
	
	// alternates between requesting a capture and reading it back, then hands the data to the handler
	private class readThread extends Thread
	{
		Handler mHandler;
		
		readThread(Handler h)
		{
			mHandler = h;
			this.setPriority(MIN_PRIORITY);
		}
		
		/**
		 * Each pass sleeps t_captura_senal ms, so a frame takes two passes: one sends the request,
		 * the next sends it again, waits in checar_rx and reads. Passes do nothing while estado()
		 * is false.
		 */
		public void run()
		{
			
			while(true == bReadThreadGoing)
			{
				
				try {
					Thread.sleep(t_captura_senal);
				} catch (InterruptedException e) {
				}
				if (estado()){
				if (solicitado==false){
					try {
						adc("solicitar");
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					solicitado=true;
				}
				else{
					try {
						adc("recibir");						
						checar_rx(201);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					
					
					solicitado=false;
					
					if (ftDev.getQueueStatus()>0){
						
							short comando=0;
							// Command 11 with value 0 goes out just before the read.
							cmd_16((byte) 11, comando);
							
						synchronized(ftDev) {
							// Reads readLength bytes with a 1000 ms timeout, then posts an empty
							// message; handler takes the data from readData.
							ftDev.read(readData,readLength,1000);
							Message msg = mHandler.obtainMessage();
							mHandler.sendMessage(msg);
							
						}
					}
				
					}
					}	
				
			}
		}
	}
	
}
