/*
 * Timer task that sends the owning fragment's next simulated packet to its service on each tick,
 * doing nothing while the service is unbound or no packet is available.
 */
package hk.teldato.samico.fragment.measure;

import java.util.TimerTask;

class SimulateDataTask extends TimerTask {
	final MeasureBaseFragment owner;
	final int deviceType;
	
	SimulateDataTask(final MeasureBaseFragment owner, int deviceType) {
		this.owner = owner;
		this.deviceType = deviceType;
		
	}
	
	@Override
	public void run() { 
		if (owner.mService != null) {
			byte[] data = owner.getNextSimulateData();
			if (data != null) {
				owner.mService.testInterpretingData(data, deviceType);
			}
		}
	}
}
