/*
 * Holds one stored measurement record as a plain mutable bean: each field is written and read only
 * through its own setter and getter, with no validation, conversion or cross-field logic. Fields
 * left unset keep Java defaults, which are zero for numbers, false for _sample and null for
 * _dateCreate. Instances are Serializable, so the field set and serialVersionUID decide whether
 * records serialized earlier can still be read back.
 */
package hk.teldato.samico.database.model;

import java.io.Serializable;
import java.util.Date;

public class _DataPoint implements Serializable{

	/**
	 * Explicit stream version; changing it makes instances serialized under the old value fail to
	 * deserialize with an InvalidClassException.
	 */
	private static final long serialVersionUID = 7806570187467884376L;
	/**
	 * Record key kept as a long, while _userId is only an int; the class sets the two
	 * independently and never relates them.
	 */
	private long _id;
	
	/**
	 * The integer codes in _type, _weightType, _bodyType, _glucoseType, _temperatureLocation and
	 * _device_model are stored exactly as given; nothing here checks them against a set of allowed
	 * values.
	 */
	private int _type;
	private int _weightType;
	/**
	 * _weight and _weight_lb are separate fields: setting one never updates the other, so a caller
	 * that needs both must set both.
	 */
	private float _weight;
	private float _height;
	private float _bmi;
	private float _bmr;
	private float _bone;
	private float _fat;
	private float _visceral;
	private float _muscle;
	private float _water;
	private int _bodyType;
	private int _physiologicalAge;
	/**
	 * This group is held as double while the group above is float, so values copied between the
	 * two groups are widened or narrowed.
	 */
	private double _pulse;
	private double _sys;
	private double _dia;
	private double _cholesterol;
	private int _glucoseType;
	private double _glucose;
	private int _temperatureLocation;
	private double _temperature;
	private boolean _sample;
	/**
	 * setDateCreate stores the Date reference it receives and getDateCreate returns that same
	 * object, so changing the Date afterwards also changes this record.
	 */
	private Date _dateCreate;
	private int _userId;
	

	private float _weight_lb;
	/**
	 * The three *_avg fields hold single float values set directly by the caller; nothing in this
	 * class computes an average.
	 */
	private float _spo2_avg;
	private float _bpm_avg;
	private float _pi_avg;
	
	private float _toothbrushScore;
	
	private float _toothbrushDuration;
	
	private int _device_model;

	public long getId() {
		return _id;
	}
	public void setId(long id) {
		_id = id;
	}
	
	public int getType() {
		return _type;
	}
	public void setType(int type) {
		_type = type;
	}
	public int getWeightType() {
		return _weightType;
	}
	public void setWeightType(int weightType) {
		_weightType = weightType;
	}
	public float getWeight() {
		return _weight;
	}
	public void setWeight(float weight) {
		_weight = weight;
	}
	public float getBmi() {
		return _bmi;
	}
	public void setBmi(float bmi) {
		_bmi = bmi;
	}
	public float getBmr() {
		return _bmr;
	}
	public void setBmr(float bmr) {
		_bmr = bmr;
	}
	public float getBone() {
		return _bone;
	}
	public void setBone(float bone) {
		_bone = bone;
	}
	public float getFat() {
		return _fat;
	}
	public void setFat(float fat) {
		_fat = fat;
	}
	public float getVisceral() {
		return _visceral;
	}
	public void setVisceral(float visceral) {
		_visceral = visceral;
	}
	public float getMuscle() {
		return _muscle;
	}
	public void setMuscle(float muscle) {
		_muscle = muscle;
	}
	public float getWater() {
		return _water;
	}
	public void setWater(float water) {
		_water = water;
	}
	public double getPulse() {
		return _pulse;
	}
	public void setPulse(double pulse) {
		_pulse = pulse;
	}
	public double getSys() {
		return _sys;
	}
	public void setSys(double sys) {
		_sys = sys;
	}
	public double getDia() {
		return _dia;
	}
	public void setDia(double dia) {
		_dia = dia;
	}
	public double getCholesterol() {
		return _cholesterol;
	}
	public void setCholesterol(double cholesterol) {
		_cholesterol = cholesterol;
	}
	public int getGlucoseType() {
		return _glucoseType;
	}
	public void setGlucoseType(int glucoseType) {
		_glucoseType = glucoseType;
	}
	public double getGlucose() {
		return _glucose;
	}
	public void setGlucose(double glucose) {
		_glucose = glucose;
	}
	public int getTemperatureLocation() {
		return _temperatureLocation;
	}
	public void setTemperatureLocation(int temperatureLocation) {
		_temperatureLocation = temperatureLocation;
	}
	public double getTemperature() {
		return _temperature;
	}
	public void setTemperature(double temperature) {
		_temperature = temperature;
	}

	public void setBodyType(int bodyType) {
		_bodyType = bodyType;
	}
	public int getBodyType() {
		return _bodyType;
	}

	public void setPhysiologicalAge(int physiologicalAge) {
		_physiologicalAge = physiologicalAge;
	}
	public int getPhysiologicalAge() {
		return _physiologicalAge;
	}
	
	public boolean isSample() {
		return _sample;
	}
	public void setSample(boolean sample) {
		_sample = sample;
	}
	
	public Date getDateCreate() {
		return _dateCreate;
	}
	public void setDateCreate(Date dateCreate) {
		_dateCreate = dateCreate;
	}
	
	public int getUserId() {
		return _userId;
	}
	public void setUserId(int userId) {
		_userId = userId;
	}
	
	public int getDeviceModel(){
		return _device_model;
	}
	public void setDeviceModel(int deviceModel){
		_device_model = deviceModel;
	}
	
	public float getWeightLb(){
		return _weight_lb;
	}
	public void setWeightLb(float weightLb){
		_weight_lb = weightLb;
	}
	
	public float getHeight() {
		return _height;
	}
	public void setHeight(float height) {
		_height = height;
	}
	public float getSpo2Avg() {
		return _spo2_avg;
	}
	public void setSpo2Avg(float _spo2_avg) {
		// The parameter shadows the field, so this. is required; without it the assignment would
		// hit the parameter and the field would stay unchanged.
		this._spo2_avg = _spo2_avg;
	}
	
	public float getBpmAvg() {
		return _bpm_avg;
	}
	public void setBpmAvg(float _bpm_avg) {
		this._bpm_avg = _bpm_avg;
	}
	
	public float getPiAvg() {
		return _pi_avg;
	}
	public void setPiAvg(float _pi_avg) {
		this._pi_avg = _pi_avg;
	}
	public float getToothbrushScore() {
		return _toothbrushScore;
	}
	public void setToothbrushScore(float _toothbrushScore) {
		this._toothbrushScore = _toothbrushScore;
	}
	public float getToothbrushDuration() {
		return _toothbrushDuration;
	}
	public void setToothbrushDuration(float _toothbrushDuration) {
		this._toothbrushDuration = _toothbrushDuration;
	}

	
}
