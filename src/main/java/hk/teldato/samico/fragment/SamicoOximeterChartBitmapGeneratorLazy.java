/*
 * Builds and renders one oximeter chart (pulse rate, SpO2 or PI, chosen by type) by handing
 * SamicoChartBitmapGenerator.generateOximeterBitmap a list of prepare methods plus a completion
 * callback. Each prepare method supplies the unit, title, colour, point style, y limits and data
 * pairs for one series, and it reads the readings from dp only when the generator calls it. The
 * completion callback gives the generator the fromTime..toTime x range, re-shows each series with
 * its axis alignment after the chart resumes, and passes the finished bitmap on to the caller's
 * callback.
 */
package hk.teldato.samico.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint.Align;
import android.view.ViewGroup;

import hk.teldato.samico.database.model.DataPoint;
import hk.teldato.samico.database.model.OximeterData;
import hk.teldato.samico.fragment.chart.SamicoChart;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.achartengine.chart.PointStyle;

/**
 * Stateless helper; every piece of per-call data is captured by the anonymous classes built inside
 * generateBitmap.
 */
public class SamicoOximeterChartBitmapGeneratorLazy {
	
	protected static final int COLOR_BPM = Color.rgb(0xBB, 0x27, 0xCF);
	protected static final int COLOR_SPO2 = Color.rgb(0xF7, 0xAA, 0x0F);
	protected static final int COLOR_PI = Color.rgb(0x2A, 0xB0, 0x15);
	
	public interface OximeterLazyGeneratorCallback {
		void onComplete(Bitmap bitmap);
	}
	
	/**
	 * Values for the type argument of generateBitmap; any other value leaves chartnum at 0, so no
	 * series is prepared.
	 */
	public class OximeterBitmapType {
		public static final int OXIMETER_BPM			    = 0;
		public static final int OXIMETER_SPO2			    = 1;
		public static final int OXIMETER_PI			        = 2;  
	}
	
	public static void generateBitmap(
		final Context context, 
		final ViewGroup base, 
		final DataPoint dp, 
		final int type,
		final Date fromTime,
		final Date toTime,
		final OximeterLazyGeneratorCallback callback
	){
		// Each known type yields exactly one series; unit1 is the label for series 0 ("%" for SpO2
		// and PI, empty for pulse rate) and unit2 would only be read by a series at index 1.
		int chartnum = 0;
		String unit1,unit2;
		unit1 = new String();
		unit2 = new String();
		switch(type){
			case OximeterBitmapType.OXIMETER_BPM:
				chartnum = 1;
				unit1 = "";
				unit2 = "";			
				break;
			case OximeterBitmapType.OXIMETER_SPO2:
				chartnum = 1;
				unit1 = "%";
				unit2 = "";
				break;
			case OximeterBitmapType.OXIMETER_PI:
				chartnum = 1;
				unit1 = "%";
				unit2 = "";				
				break;
		}
		final String unit1_final = unit1;
		final String unit2_final = unit2;
		
		ArrayList<SamicoChartBitmapGenerator.SamicoChartPrepareMethod> method = new ArrayList<SamicoChartBitmapGenerator.SamicoChartPrepareMethod>();
		
		for(int i = 0; i < chartnum; i++){
			final int index = i;
			// Every type gets -1 for both y-limit entries, which setYAxisLimit hands to the
			// generator unchanged.
			Double[] tempArr = new Double[2];
			tempArr[0] = -1d;
			tempArr[1] = -1d;
			switch(type){
				case OximeterBitmapType.OXIMETER_BPM:
					tempArr[0] = -1d;
					break;
				case OximeterBitmapType.OXIMETER_SPO2:
					tempArr[0] = -1d;
					break;
				case OximeterBitmapType.OXIMETER_PI:
					tempArr[0] = -1d;
					break;
			}		
			final Double[] yRange = tempArr;
			method.add(new SamicoChartBitmapGenerator.SamicoChartPrepareMethod(){

				@Override
				public String setUnitForChart() {
					String unit = new String();
					switch(index){
						case 0:
							unit = unit1_final;
							break;
						case 1:
							unit = unit2_final;
							break;
						default:
							unit = "";
							break;
					}
					return unit;
				}

				@Override
				public void setDateAndValueForChart(ArrayList<Double> date,
						ArrayList<Double> value) {					
					
					// Readings are read at render time, so dp must hold its oximeter data by then;
					// each reading gives an x of its creation time in milliseconds and a y of the
					// chosen measure.
					List<OximeterData> allod = dp.getOximeterDatas();
					int sum = allod.size();
					
					for(int j = 0; j < sum; j++){
						OximeterData thisdp = allod.get(j);
						double d = thisdp.getDateCreate().getTime();
						double v = 0;
						switch(type){
							case OximeterBitmapType.OXIMETER_BPM:
								v = thisdp.getBpm();
								break;
							case OximeterBitmapType.OXIMETER_SPO2:
								v = thisdp.getSpo2();
								break;
							case OximeterBitmapType.OXIMETER_PI:
								v = thisdp.getPi();
								break;
						}
						
						/* Just ignore the -1 point. */
						if(v != -1){
							// The date and value lists grow together, so entry k of each describes
							// the same reading.
							date.add(d);
							value.add(v);						
						}
					}					
				}

				@Override
				public int setColorForChart() {
					int color = 0;
					switch(type){
						case OximeterBitmapType.OXIMETER_BPM:
							color = COLOR_BPM;
							break;
						case OximeterBitmapType.OXIMETER_SPO2:
							color = COLOR_SPO2;
							break;
						case OximeterBitmapType.OXIMETER_PI:
							color = COLOR_PI;
							break;
					}
					return color;
				}

				@Override
				public String setTitleForChart() {
					String title = new String();
					switch(type){
						case OximeterBitmapType.OXIMETER_BPM:
							title = "PR BPM";
							break;
						case OximeterBitmapType.OXIMETER_SPO2:
							title = "SPO2";
							break;
						case OximeterBitmapType.OXIMETER_PI:
							title = "PI";
							break;
					}
					return title;
				}

				@Override
				public PointStyle setPointStyle() {
					PointStyle style = null;
					// Style follows the series position, not the type; with one series it is
					// always TRIANGLE.
					switch(index){
						case 0: style = PointStyle.TRIANGLE;	break;
						case 1: style = PointStyle.DIAMOND;		break;
						case 2: style = PointStyle.CIRCLE;		break;
						case 3: style = PointStyle.SQUARE;		break;
						case 4: style = PointStyle.POINT;		break;
					} 
					return style;
				}

				@Override
				public Double[] setYAxisLimit() {
					return yRange;
				}
				
			});
		}		
		
		final int cnum = chartnum;
		
		// An exception from the generator is only printed, so the caller's callback may never run.
		try {
			SamicoChartBitmapGenerator.generateOximeterBitmap(
				context,
				true,
				base, 
				chartnum, 
				method, 
				new SamicoChartBitmapGenerator.SamicoChartMethod(){
	
					@Override
					public void onComplete(Bitmap bitmap) {
						callback.onComplete(bitmap);
					}
	
					@Override
					public Date[] setXAxisRange() {
						return new Date[]{ fromTime, toTime }; 
					}
	
					@Override
					public void postResume(SamicoChart chart) {
						// Each series is hidden and then shown again so its axis alignment is
						// applied: series 0 gets a left axis, series 1 a right axis, and later
						// ones no axis.
						for(int i = 0; i < cnum; i++){
							chart.setChartInvisibleForce(i);
							Align align = Align.LEFT;
							boolean showAxis = true;
					
							switch(i){
								case 0: align = Align.LEFT; showAxis = true; break;
								case 1: align = Align.RIGHT; showAxis = true; break;
								case 2: 
								case 3:
								case 4:
									align = Align.RIGHT; showAxis = false; break;												
							}	
						
							chart.setChartVisibleForce(i, align, showAxis);
						}
						
						// Labels are refreshed after the visibility changes so they match the
						// fromTime..toTime range.
						chart.updateTimeLabel();
					}
				}
			);		
		} catch(Exception e){
			e.printStackTrace();
		}
	}
}
