/*
 * Mutable holder for one module's data: the constructor fills all nine fields, and each
 * getter/setter pair reads or replaces one field with no checks or derived values.
 */
package org.zalrora.ergoibv;

public class ErgoIBVModulo {

	private int id;
	private String nombre;
	private String acronimo;
	private int icono;
	private int icono_des;
	/**
	 * Read and replaced through getColor and setColor, whose names differ from the field's.
	 */
	private int color_resource;
	/**
	 * Kept as an int, not a boolean; no range is enforced, so getActivado returns whatever value
	 * was stored.
	 */
	private int activo;
	private String formulario;
	/**
	 * Stored apart from id; nothing here keeps the two values in step.
	 */
	private int ergoIBVid;
	
	/**
	 * Arguments are stored as given, so null strings are accepted.
	 */
	public ErgoIBVModulo(int id, 
						String nombre,
						String acronimo,
						int icono,
						int icono_des,
						int color_resource,
						int activo,
						String formulario,
						int ergoIBVid){
		
		this.id = id;
		this.nombre = nombre;
		this.acronimo = acronimo;
		this.icono = icono;
		this.icono_des = icono_des;
		this.color_resource = color_resource;
		this.activo = activo;
		this.formulario = formulario;
		this.ergoIBVid = ergoIBVid;
	}
	
	//Devuelve el id del módulo
	public int getId() {
		return id;
	}
	//Cambia el id del módulo
	public void setId(int id) {
		this.id = id;
	}
	public int getErgoIBVid() {
		return ergoIBVid;
	}
	public void setErgoIBVid(int ergoIBVid) {
		this.ergoIBVid = ergoIBVid;
	}
	//Devuelve el nombre del módulo
	public String getNombre() {
		return nombre;
	}
	public void setNombre(String nombre) {
		this.nombre = nombre;
	}
	
	//Devuelve el acrónimo por el que se identifica al módulo
	public String getAcronimo() {
		return acronimo;
	}
	public void setAcronimo(String acronimo) {
		this.acronimo = acronimo;
	}
	
	//Devuelve el icono del módulo
	public int getIcono() {
		return icono;
	}
	public void setIcono(int icono) {
		this.icono = icono;
	}
	
	public int getIcono_des() {
		return icono_des;
	}
	public void setIcono_des(int icono_des) {
		this.icono_des = icono_des;
	}
	public int getColor() {
		return color_resource;
	}
	public void setColor(int color_resource) {
		this.color_resource = color_resource;
	}
	//Estado del módulo
	public int getActivado() {
		return activo;
	}
	public void setActivado(int activo) {
		this.activo = activo;
	}

	public String getFormulario() {
		return formulario;
	}

	public void setFormulario(String formulario) {
		this.formulario = formulario;
	}
}
