package org.zalrora.ergoibv;

/**
 * Plain holder for one task row (table ergoibv_tareas).
 */
public class ErgoIBVTarea {
    private long id;
    private String nombre, empresa, notas;
    private long fecha;
    private int modulo;
    private String carpeta;
    private int estado;
    private boolean iso;

    public ErgoIBVTarea(long id, String nombre, String empresa, long fecha, int modulo, String notas, String carpeta, int estado, boolean iso) {
        this.id = id;
        this.nombre = nombre;
        this.empresa = empresa;
        this.fecha = fecha;
        this.modulo = modulo;
        this.notas = notas;
        this.carpeta = carpeta;
        this.estado = estado;
        this.iso = iso;
    }

    /**
     * A task not yet stored: id -1 and estado 0.
     */
    public ErgoIBVTarea(String nombre, String empresa, long fecha, int modulo, String notas, String carpeta, boolean iso) {
        this(-1, nombre, empresa, fecha, modulo, notas, carpeta, 0, iso);
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public String getEmpresa() {
        return empresa;
    }

    public void setEmpresa(String empresa) {
        this.empresa = empresa;
    }

    public String getNotas() {
        return notas;
    }

    public void setNotas(String notas) {
        this.notas = notas;
    }

    public long getFecha() {
        return fecha;
    }

    public int getModulo() {
        return modulo;
    }

    public void setModulo(int modulo) {
        this.modulo = modulo;
    }

    public String getCarpeta() {
        return carpeta;
    }

    public void setCarpeta(String carpeta) {
        this.carpeta = carpeta;
    }

    public int getEstado() {
        return estado;
    }

    public boolean iso() {
        return iso;
    }
}
