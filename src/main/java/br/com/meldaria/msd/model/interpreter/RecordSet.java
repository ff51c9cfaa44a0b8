/*
 * Holds rows of field values with a cursor and an optional pending new row. get and set act on the
 * pending row when novaLinha has started one, otherwise on the row at the cursor. salvar appends
 * the pending row and moves the cursor to it, and cancela drops it. Field names are checked
 * against the keys of the fields map.
 */
package br.com.meldaria.msd.model.interpreter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RecordSet {
    private String name;
    private List rows;
    private Map fields;
    private Map newLine;
    /**
     * Starts at 0; inicio sets -1 so a following proximo lands on the first row. With no pending
     * row, get or set at -1 or on an empty list throws from List.get.
     */
    private int index;
    
    public RecordSet(String pName, Map pFields){
        super();
        this.name = pName;
        this.fields = pFields;
        this.rows = new ArrayList();
    }
    /**
     * Stops at 0, so it never returns to the before-first position.
     */
    public void anterior(){
        if(this.index > 0)
        this.index--;
    }
    public void cancela(){
        this.newLine = null;
    }
    /**
     * On an empty list this sets the cursor to -1.
     */
    public void fim(){
        this.index = this.rows.size() - 1;
    }
    public Object get(String pName){
        this.validateField(pName);
        Map lineToGet = null;
        if(this.newLine != null)
            lineToGet = this.newLine;
        else lineToGet = (Map) this.rows.get(this.index);
        return lineToGet.get(pName);
    }
    public void inicio(){
        this.index = -1;
    }
    public void novaLinha(){
        this.newLine = new HashMap();
    }
    /**
     * At the last row this returns false and leaves the cursor in place.
     */
    public boolean proximo(){
        boolean result = false;
        if(this.index < this.rows.size() - 1){
                this.index++;
                result = true;   
        }
        return result;
    }
    public void salvar(){
        this.rows.add(this.newLine);
        this.newLine = null;
        // The cursor moves to the saved row, so get and set then act on it.
        this.index = this.rows.size() - 1;
    }
    public void set(String pName, Object pValue){
        this.validateField(pName);
        Map lineToSet = null;
        if(this.newLine != null)
            lineToSet = this.newLine;
        else lineToSet = (Map) this.rows.get(this.index);
        lineToSet.put(pName, pValue);
    }
    private void validateField(String pName){
        if(!this.fields.containsKey(pName))
            throw new IllegalArgumentException("Campo '" + pName + "' não existe para o RecordSet '" + this.name + "'.");        
    }
    
    public List getRows() {
        return rows;
    }
    
    public String getName() {
        return name;
    }
    
    public Map getFields() {
        return fields;
    }
}
