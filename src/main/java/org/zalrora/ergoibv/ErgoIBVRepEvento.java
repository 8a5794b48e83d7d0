/*
 * A mutable holder for one event record: task and subtask ids, a string xml_id with an integer
 * value, and an order. Its fields parallel the ev_* columns of the events table in the SQLite
 * helper.
 */
package org.zalrora.ergoibv;

public class ErgoIBVRepEvento {
    private long id;
    private long tarea;
    private long subtarea;
    private String xml_id;
    private int xml_value;
    private int orden;

    public ErgoIBVRepEvento(long id, long tarea, long subtarea, String xml_id, int xml_value, int orden) {
        this.id = id;
        this.tarea = tarea;
        this.subtarea = subtarea;
        this.xml_id = xml_id;
        this.xml_value = xml_value;
        this.orden = orden;
    }

    /**
     * Use this constructor when no id exists yet. It sets id to -1, and setId assigns the real id
     * later.
     */
    public ErgoIBVRepEvento(long tarea, long subtarea, String xml_id, int xml_value, int orden) {
        this.id = -1;
        this.tarea = tarea;
        this.subtarea = subtarea;
        this.xml_id = xml_id;
        this.xml_value = xml_value;
        this.orden = orden;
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

    public long getSubtarea() {
        return subtarea;
    }

    public void setSubtarea(long subtarea) {
        this.subtarea = subtarea;
    }

    public String getXml_id() {
        return xml_id;
    }

    public void setXml_id(String xml_id) {
        this.xml_id = xml_id;
    }

    public int getXml_value() {
        return xml_value;
    }

    public void setXml_value(int xml_value) {
        this.xml_value = xml_value;
    }

    public int getOrden() {
        return orden;
    }

    public void setOrden(int orden) {
        this.orden = orden;
    }
}
