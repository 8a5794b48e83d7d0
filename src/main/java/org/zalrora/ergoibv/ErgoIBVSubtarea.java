/*
 * A mutable holder for one subtask: its name, notes, parent task id, module number, xml text and
 * folder. A new object has id -1 and empty xml until those values are set.
 */
package org.zalrora.ergoibv;

public class ErgoIBVSubtarea {
    private long id;
    private String nombre,notas;
    private long tarea;
    private int modulo;
    private String xml;
    private String carpeta;

    public ErgoIBVSubtarea(long id, String nombre, long tarea, String notas, int modulo, String xml, String carpeta) {
        this.id = id;
        this.nombre = nombre;
        this.tarea = tarea;
        this.notas = notas;
        this.modulo = modulo;
        this.xml = xml;
        this.carpeta = carpeta;
    }

    /**
     * The parameter order differs from the full constructor: notas comes before tarea here, but
     * after it there. Swapping arguments of the same type compiles without error. This constructor
     * starts xml as "" rather than null.
     */
    public ErgoIBVSubtarea(String nombre, String notas, long tarea, int modulo, String carpeta) {
        this.id = -1;
        this.nombre = nombre;
        this.notas = notas;
        this.tarea = tarea;
        this.modulo = modulo;
        this.xml = "";
        this.carpeta = carpeta;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getTarea() {
        return tarea;
    }

    public void setTarea(long tarea) {
        this.tarea = tarea;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public String getNotas() {
        return notas;
    }

    public void setNotas(String notas) {
        this.notas = notas;
    }

    public int getModulo() {
        return modulo;
    }

    public void setModulo(int modulo) {
        this.modulo = modulo;
    }

    public String getXml() {
        return xml;
    }

    public void setXml(String xml) {
        this.xml = xml;
    }

    public String getCarpeta() {
        return carpeta;
    }

    public void setCarpeta(String carpeta) {
        this.carpeta = carpeta;
    }
}
