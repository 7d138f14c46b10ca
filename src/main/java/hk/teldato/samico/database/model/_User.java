/*
 * Represents a user profile that can be copied and passed between Android components as a
 * Parcelable. The copy constructor and the Parcel constructor both fill every field, and
 * writeToParcel must write the fields in exactly the order the Parcel constructor reads them.
 * Beyond plain accessors, it derives an age from the birthday and a File from the stored thumbnail
 * path.
 */
package hk.teldato.samico.database.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.Calendar;
import java.util.Date;

public class _User implements Parcelable {
	private int _id;
	private int _userNo;
	private int _gender;
	private Date _birthday;
	private String _name;
	private String _email;
	private String _password;
	private String _thumbnailPath;
	private float _height;
	private boolean _locked;
	
	public _User() {
		// default
	}
	
	/**
	 * Copies every field, giving the birthday a new Date so later changes to one user's Date do
	 * not reach the other; a null argument leaves all fields at their defaults.
	 */
	public _User(_User user) {
		if(user != null) {
			_id = user._id;
			_userNo = user._userNo;
			_gender = user._gender;
			_birthday = (user._birthday != null) ? new Date(user._birthday.getTime()) : null;
			_name = user._name;
			_email = user._email;
			_password = user._password;
			_thumbnailPath = user._thumbnailPath;
			_height = user._height;
			_locked = user._locked;
		}
	}
	
	public int getId() {
		return _id;
	}
	protected void setId(int id) {
		this._id = id;
	}
	
	public int getUserNo() {
		return _userNo;
	}
	public void setUserNo(int userNo) {
		this._userNo = userNo;
	}
	
	public int getGender() {
		return _gender;
	}
	public void setGender(int gender) {
		_gender = gender;
	}
	
	public Date getBirthday() {
		return _birthday;
	}
	public void setBirthday(Date birthday) {
		_birthday = birthday;
	}
	
	/**
	 * Counts whole years up to the current date. Example: birthday 15 March 2000, today 10 March
	 * 2024 gives 2024 - 2000 = 24, then the same month with day 10 < 15 lowers it to 23. Without a
	 * birthday it returns 0.
	 */
	public int getAge() {
		if (_birthday == null) {
			return 0;
		} else {
			Calendar dob = Calendar.getInstance();
			dob.setTime(_birthday);
			Calendar today = Calendar.getInstance();
			int age = today.get(Calendar.YEAR) - dob.get(Calendar.YEAR);
			if (today.get(Calendar.MONTH) < dob.get(Calendar.MONTH)) {
				age--;
			} else if (today.get(Calendar.MONTH) == dob.get(Calendar.MONTH) &&
					today.get(Calendar.DAY_OF_MONTH) < dob.get(Calendar.DAY_OF_MONTH)) {
				age--;
			}
			return age;
		}
	}
	
	public String getName() {
		return _name;
	}
	public void setName(String name) {
		_name = name;
	}
	
	public String getEmail() {
		return _email;
	}
	public void setEmail(String email) {
		_email = email;
	}
	
	public String getPassword() {
		return _password;
	}
	public void setPassword(String pwd) {
		_password = encryptPassword(pwd);
	}
	public boolean validatePassword(String password) {
		return getPassword() == null || decryptPassword(getPassword()).compareTo(password) == 0;
	}
	
	private String encryptPassword(String pwd) {
		return pwd;
	}
	
	private String decryptPassword(String pwd) {
		return pwd;
	}
	
	public String getThumbnailPath() {
		return _thumbnailPath;
	}
	/**
	 * Built only from _id and ignores _thumbnailPath; for example, id 7 gives "_avatar_7".
	 */
	public String getExpectedThumbnailPath() {
		return "_avatar_" + _id;
	}
	/**
	 * new File with a null path throws NullPointerException, so a path must be set first;
	 * deleteThumbnailFile checks this.
	 */
	public File getThumbnailFile() {
		return new File(getThumbnailPath());
	}
	public boolean deleteThumbnailFile() {
		String f = getThumbnailPath();
		// Returns false without touching the file system when no path is set; otherwise it returns
		// the result of File.delete.
		return (f != null) ? getThumbnailFile().delete() : false;
	}
	public void setThumbnailPath(String path) {
		_thumbnailPath = path;
	}




	public float getHeight() {
		return _height;
	}
	public void setHeight(float height) {
		_height = height;
	}

	public boolean isLocked() {
		return _locked;
	}
	public void setLocked(boolean locked) {
		_locked = locked;
	}
	
	/**
	 * Reads in the same order that writeToParcel writes; reordering either side mixes up the
	 * fields.
	 */
	protected _User(Parcel in) {
		_id = in.readInt();
		_userNo = in.readInt();
		_gender = in.readInt();
		// -1 is the marker that writeToParcel writes for a null birthday.
		long tmp_birthday = in.readLong();
		_birthday = (tmp_birthday != -1) ? new Date(tmp_birthday) : null;
		_name = in.readString();
		_email = in.readString();
		_password = in.readString();
		_thumbnailPath = in.readString();
		_height = in.readFloat();
		// The locked flag travels as one byte, 1 for true and 0 for false.
		_locked = (in.readByte() != 0);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(_id);
		dest.writeInt(_userNo);
		dest.writeInt(_gender);
		dest.writeLong(_birthday != null ? _birthday.getTime() : -1);
		dest.writeString(_name);
		dest.writeString(_email);
		dest.writeString(_password);
		dest.writeString(_thumbnailPath);
		dest.writeFloat(_height);
		dest.writeByte((byte)(_locked ? 1 : 0));
	}

	/**
	 * The Parcelable contract requires this so that Android can rebuild _User objects and arrays
	 * from a Parcel.
	 */
	public static final Parcelable.Creator<_User> CREATOR = new Parcelable.Creator<_User>() {
		@Override
		public _User createFromParcel(Parcel in) {
			return new _User(in);
		}

		@Override
		public _User[] newArray(int size) {
			return new _User[size];
		}
	};
}
