package com.jalnovik.osciloscopio;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import com.ftdi.j2xx.D2xxManager;
import com.ftdi.j2xx.FT_Device;

import java.util.Timer;

import yuku.ambilwarna.AmbilWarnaDialog;

/**
 * Settings screen for the scope. It stores each spinner's selected position and each chosen color
 * in the "configuracion" preferences.
 */
public class DeviceStatusFragment extends Fragment implements AdapterView.OnItemSelectedListener, View.OnClickListener
{
	
	
	//Definicion de Variables para la clase dispositivo conectado
	FT_Device ftDevice = null; 	
	int DevCount = -1;	
	Timer timer;
	Spinner sensibilidad,base_tiempo,flanco_disparo;
	Button cmdColorFondoPantalla, cmdColorCuadricula, cmdColorTrazoSenal, cmdColorEscalaCentral, cmdColorLineaDisparo;
	
	/**
	 * The stored preference values are positions in these arrays, so reordering or inserting
	 * entries changes what saved settings mean.
	 */
	String[] sensibilidad_list, base_tiempo_list, flanco_disparo_list; 
	/*"25 mV/div", "50 mV/div", "125 mV/div", "250 mV/div", "500 mV/div", "1.25 V/div", "2.5 V/div"
	*"5 us/div", "6.25 us/div", "8 us/div", "12.5 us/div", "25 us/div", "50 us/div", "100 us/div",
	*"500 us/div", "1 ms/div", "10 ms/div", "25 ms/div", "40 ms/div"
	*"Ascendente"; "Descendente"
	*/
	SharedPreferences configuracion; //definir el archivo de configuracion
	SharedPreferences.Editor config_edit;
	
	 //Definicion de las funciones necesarias para crear el fragmento 
		public DeviceStatusFragment() {}
		
		/**
		 * Set by the two-argument constructor. The no-argument one, which Android uses to rebuild
		 * the fragment, leaves it null, and onCreateView then takes the activity.
		 */
		Context DeviceStatusContext;
		D2xxManager ftdid2xx;
		//Escribir el contexto en esta clase
		@SuppressLint("ValidFragment")
		public DeviceStatusFragment(Context context,D2xxManager D2xxInstance) {
		DeviceStatusContext = context;
		ftdid2xx = D2xxInstance;
		}
		public int getShownIndex() {
			// Falls back to 1 when "index" is absent. getArguments() must have been set
			// beforehand.
			return getArguments().getInt("index", 1);
		}
	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container,
	                             Bundle savedInstanceState) {
	        // There is no parent to attach to, so no view is built.
	        if (container == null) {
	            return null;
	        }
	        View contenido = inflater.inflate(R.layout.device_status,container, false);
	        if (DeviceStatusContext == null) {
	        	DeviceStatusContext = getActivity();
	        }
	        configuracion = DeviceStatusContext.getSharedPreferences("configuracion", Context.MODE_PRIVATE);//inicializar archivo de configuracion
	        config_edit = configuracion.edit();
	        sensibilidad = (Spinner)contenido.findViewById(R.id.sensibilidad);
			base_tiempo = (Spinner)contenido.findViewById(R.id.base_tiempo);
			flanco_disparo = (Spinner)contenido.findViewById(R.id.flanco_disparo);
			sensibilidad_list = new String[]{"25 mV/div", "50 mV/div", "125 mV/div", "250 mV/div", "500 mV/div", "1.25 V/div", "2.5 V/div"};
			base_tiempo_list = new String[]{"5 us/div", "6.25 us/div", "8 us/div", "12.5 us/div", "25 us/div", "50 us/div", "100 us/div",
					"500 us/div", "1 ms/div", "10 ms/div", "25 ms/div", "40 ms/div"};
			flanco_disparo_list = new String[]{"Ascendente", "Descendente"};
			ArrayAdapter<String> sensibilidad_adaptador = new ArrayAdapter<String>(DeviceStatusContext ,android.R.layout.simple_spinner_item,sensibilidad_list);
			sensibilidad_adaptador.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			sensibilidad.setAdapter(sensibilidad_adaptador);
			ArrayAdapter<String> base_tiempo_adaptador =new ArrayAdapter<String>(DeviceStatusContext ,android.R.layout.simple_spinner_item,base_tiempo_list);
			base_tiempo_adaptador.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			base_tiempo.setAdapter(base_tiempo_adaptador);
			ArrayAdapter<String> flanco_disparo_adaptador =new ArrayAdapter<String>(DeviceStatusContext ,android.R.layout.simple_spinner_item,flanco_disparo_list);
			flanco_disparo_adaptador.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			flanco_disparo.setAdapter(flanco_disparo_adaptador);
			
			// Listeners are attached before the saved positions are restored. The selection events
			// fired by setSelection therefore write those same positions back to the preferences.
			sensibilidad.setOnItemSelectedListener(this); // setListener
			base_tiempo.setOnItemSelectedListener(this);
			flanco_disparo.setOnItemSelectedListener(this);
			// The default 6 is the last sensitivity entry, "2.5 V/div".
			sensibilidad.setSelection(
					configuracion.getInt("sensibilidad", 6)
					); //se cargan las opciones previas en este caso por defecto la sensibilidad de 2.5V/div
			// The default 4 is "25 us/div" in base_tiempo_list.
			base_tiempo.setSelection(
					configuracion.getInt("base_tiempo", 4)
					);//se cargan las opciones previas en este caso por defecto la base de tiempo de 25us/div
			// The default 0 is "Ascendente".
			flanco_disparo.setSelection(
					configuracion.getInt("flanco_disparo", 0)
					);//se cargan las opciones previas en este caso por defecto la base de disparo en ascendente
			
			cmdColorFondoPantalla = (Button) contenido.findViewById(R.id.cmdColorFondoPantalla);
			cmdColorCuadricula = (Button) contenido.findViewById(R.id.cmdColorCuadricula);
			cmdColorTrazoSenal = (Button) contenido.findViewById(R.id.cmdColorTrazoSenal);
			cmdColorEscalaCentral = (Button) contenido.findViewById(R.id.cmdColorEscalaCentral);
			cmdColorLineaDisparo = (Button) contenido.findViewById(R.id.cmdColorLineaDisparo);
			cmdColorFondoPantalla.setOnClickListener(this);
			cmdColorCuadricula.setOnClickListener(this);
			cmdColorTrazoSenal.setOnClickListener(this);
			cmdColorEscalaCentral.setOnClickListener(this);
			cmdColorLineaDisparo.setOnClickListener(this);
			// Color defaults are the ones the scope screen draws with. Keys must match the ones
			// written in colorPicker's onOk.
			cmdColorFondoPantalla.setBackgroundColor(configuracion.getInt("colorFondoPantalla" , Color.BLACK));
			cmdColorCuadricula.setBackgroundColor(configuracion.getInt("colorCuadricula" , Color.GRAY));
			cmdColorTrazoSenal.setBackgroundColor(configuracion.getInt("colorTrazoSenal" , Color.GREEN));
			cmdColorEscalaCentral.setBackgroundColor(configuracion.getInt("colorEscalaCentral" , Color.LTGRAY));
			cmdColorLineaDisparo.setBackgroundColor(configuracion.getInt("colorLineaDisparo" , Color.YELLOW));
	        return contenido;
	}
	
	 @Override
	 public void onStart() {
	      super.onStart();
	}
		
	@Override
    public void onStop() {
        super.onStop();  	    
    }


////////////////Listeners//////////////////////////////
	
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		  // Stores the position rather than the label, so the value only makes sense together with
		  // the matching *_list array.
		  switch (parent.getId()) {
		    case R.id.sensibilidad:
		    	config_edit.putInt("sensibilidad" , sensibilidad.getSelectedItemPosition());
		      break;
		    case R.id.base_tiempo:
		    	config_edit.putInt("base_tiempo" , base_tiempo.getSelectedItemPosition());
		      break;
		    case R.id.flanco_disparo:
		    	config_edit.putInt("flanco_disparo" , flanco_disparo.getSelectedItemPosition());
		      break;
		  }
		  // commit() writes synchronously on the calling (UI) thread, and it runs for every
		  // selection event.
		  config_edit.commit();
	}
	 
	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
	
	@Override
	public void onClick(View v) {
	switch (v.getId()) {
	 case R.id.cmdColorFondoPantalla:
		 colorPicker(Color.BLACK,R.id.cmdColorFondoPantalla);
		 break;
	 case R.id.cmdColorCuadricula:
		 colorPicker(Color.BLACK,R.id.cmdColorCuadricula);
		 break;
	 case R.id.cmdColorTrazoSenal:
		 colorPicker(Color.BLACK,R.id.cmdColorTrazoSenal);
		 break;
	 case R.id.cmdColorEscalaCentral:
		 colorPicker(Color.BLACK,R.id.cmdColorEscalaCentral);
		 break;
	 case R.id.cmdColorLineaDisparo:
		 colorPicker(Color.BLACK,R.id.cmdColorLineaDisparo);
		 break;
	 default:
		 break;
	 }
	}
	 /**
	  * Opens a color dialog starting at ini_color. idBoton picks which button and which preference
	  * key receive the chosen color.
	  */
	 public void colorPicker(int ini_color,final int idBoton){
	  // ini_color is the initially-selected color to be shown in the rectangle on the left of the arrow.
	  // for example, 0xff000000 is black, 0xff0000ff is blue. Please be aware of the initial 0xff which is the alpha.
	  AmbilWarnaDialog dialog = new AmbilWarnaDialog(DeviceStatusContext, ini_color, new AmbilWarnaDialog.OnAmbilWarnaListener() {
	   // Executes, when user click Cancel button.
	   @Override
	   public void onCancel(AmbilWarnaDialog dialog){
	   }
		      
	   // Executes, when user click OK button.
	   // You can retrieve the selected color from the parameter named "color".
	   @Override
	   public void onOk(AmbilWarnaDialog dialog, int color) {
		   // Every case updates both the button swatch and its preference key. Both keys must stay
		   // equal to the ones read in onCreateView.
		   switch (idBoton) {
		    case R.id.cmdColorFondoPantalla:
		    	cmdColorFondoPantalla.setBackgroundColor(color);
				config_edit.putInt("colorFondoPantalla" , color);
		      	break;
		    case R.id.cmdColorCuadricula:
		    	cmdColorCuadricula.setBackgroundColor(color);
				config_edit.putInt("colorCuadricula" , color);
		      	break;
		    case R.id.cmdColorTrazoSenal:
				cmdColorTrazoSenal.setBackgroundColor(color);
				config_edit.putInt("colorTrazoSenal" , color);
		      	break;
		    case R.id.cmdColorEscalaCentral:
				cmdColorEscalaCentral.setBackgroundColor(color);
				config_edit.putInt("colorEscalaCentral" , color);
		      	break;
		    case R.id.cmdColorLineaDisparo:
				cmdColorLineaDisparo.setBackgroundColor(color);
				config_edit.putInt("colorLineaDisparo" , color);
		      	break;		      	
		  }
		    // Cancelling the dialog never reaches this commit, so the stored color stays
		    // unchanged.
		    config_edit.commit();
	   }
	});
	dialog.show();
	}
	  
}
