/*
 * Runs MeaResultAlg over recorded data and prints each computed distance and the total time. The
 * device description is read from a JSON config into a DeviceInfo holding one phase calibration,
 * one time calibration and one antenna position per entry. Default properties are loaded and
 * handed to MeaResultAlg.updateConfig before any record is processed. Records are then read from a
 * binary file into memory and passed one by one, with the same DeviceInfo, to processSingleData.
 */
package cn.edu.evmenex.test;

import cn.edu.evmenex.alg.MeaResultAlg;
import cn.edu.evmenex.data.AntennaInfo;
import cn.edu.evmenex.data.DeviceInfo;
import cn.edu.evmenex.data.MeaResult;
import cn.edu.evmenex.data.RecordFile;
import cn.edu.evmenex.util.FileUtils;
import cn.edu.evmenex.util.PropertyManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.util.ArrayList;

public class AlgorithmTest {
    /**
     * Each record in this file is a 4-byte big-endian length, as read by DataInputStream.readInt,
     * followed by that many bytes of a serialized RecordFile.
     */
    private static final String TEST_DATA_FILE = "data/data_ch5.bin";
    private static final boolean IS_JSON_FORMAT = false;


    public static void main(String[] args) throws Exception {
        int dataCount = 0;
        // parse system property
        PropertyManager props = new PropertyManager();
        // Fills the class-wide defaults that props falls back to; props itself has no file or user
        // values, so only the defaults apply.
        PropertyManager.loadDefaultProperties();

        // deviceinfo
        String jsonString = FileUtils.ReadFile("config/device/402C186CFC4C40A.json");
        JSONObject jsonObject = JSON.parseObject(jsonString);

        DeviceInfo.Builder retBuilder = DeviceInfo.newBuilder()
                .setAnchorId(289006110860690442L)
                .setTrxAntDelay(jsonObject.getIntValue("trx_antDelay"));

        JSONArray phaseCali = jsonObject.getJSONArray("phase_diff_cali");
        JSONArray timeCali = jsonObject.getJSONArray("time_diff_cali");

        JSONArray antCoords = jsonObject.getJSONArray("antenna_info");
        AntennaInfo.Builder antennaInfo = retBuilder.getAntennaInfoBuilder();
        // The loop runs over the phase_diff_cali entries, so time_diff_cali and antenna_info need
        // at least as many, or the index access fails.
        for (int i = 0; i < phaseCali.size(); i++) {
            retBuilder.addPhaseDiffCali(phaseCali.getDoubleValue(i));
            retBuilder.addTimeDiffCali(timeCali.getDoubleValue(i));
            // Each antenna entry is an "x,y,z" string, e.g. "0.1,-0.1,0" gives x=0.1, y=-0.1, z=0.
            String[] coord = antCoords.getString(i).split(",");
            antennaInfo.addAntennasBuilder().setX(Float.parseFloat(coord[0]))
                    .setY(Float.parseFloat(coord[1])).setZ(Float.parseFloat(coord[2]));
        }
        DeviceInfo deviceInfo = retBuilder.build();

        MeaResultAlg.updateConfig(props);

        ArrayList<RecordFile> recordFiles = new ArrayList<>();
        DataInputStream dis = new DataInputStream(new FileInputStream(TEST_DATA_FILE));
        while(dis.available() != 0) {
            int size = dis.readInt();
            byte[] buf = new byte[size];
            // A short read ends loading and drops the partial record, so only fully read records
            // are kept.
            if (dis.read(buf) != size) break;
            recordFiles.add(RecordFile.parseFrom(buf));
            dataCount++;
        }
        dis.close();

        long startTime = System.currentTimeMillis();
        // The sixth record is processed once more before the loop and that run is inside the
        // timing; with fewer than six records get(5) throws IndexOutOfBoundsException.
        processSingleData(recordFiles.get(5), deviceInfo);
        for (RecordFile recordFile : recordFiles) {
            processSingleData(recordFile, deviceInfo);
        }
        long stopTime = System.currentTimeMillis();
        System.out.println("Elapsed time: " + (stopTime - startTime) + "ms.");
    }

    public static void processSingleData(RecordFile recordFile, DeviceInfo deviceInfo) {
        MeaResult ret = MeaResultAlg.calcMeaResult(recordFile, deviceInfo).build();

        if (ret != null) {
            try {
                System.out.println(ret.getDistance());
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            System.out.println("Failed to calculate.");
        }
    }
}
