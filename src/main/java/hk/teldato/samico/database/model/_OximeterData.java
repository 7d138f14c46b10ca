/*
 * Holds one reading as three double values, a creation Date and a long link field, each reached
 * through its own getter and setter with no validation. It is Serializable under a fixed
 * serialVersionUID.
 */
package hk.teldato.samico.database.model;

import java.io.Serializable;
import java.util.Date;

public class _OximeterData implements Serializable{

	private static final long serialVersionUID = -6300218991731148999L;
	private long _id;
	private double _spo2;
	private double _pi;
	private double _bpm;
	/**
	 * The Date reference is stored and returned as is, not copied.
	 */
	private Date _dateCreate;
	private long _datapoint_id;
	
	public long getDatapointId(){
		return _datapoint_id;
	}
	
	public void setDatapointId(long _datapoint_id){
		this._datapoint_id = _datapoint_id;
	}
	
	public double getSpo2() {
		return _spo2;	}
	public void setSpo2(double _spo2) {
		this._spo2 = _spo2;
	}
	public double getPi() {
		return _pi;
	}
	public void setPi(double pi) {
		_pi = pi;
	}
	public double getBpm() {
		return _bpm;
	}
	public void setBpm(double _bpm) {
		this._bpm = _bpm;
	}
	public long getId() {
		return _id;
	}
	public void setId(int _id) {
		this._id = _id;
	}
	public Date getDateCreate() {
		return _dateCreate;
	}
	public void setDateCreate(Date dateCreate) {
		_dateCreate = dateCreate;
	}

}
