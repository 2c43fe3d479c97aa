package cn.edu.evmenex.alg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import cn.edu.evmenex.AnchorRecord;
import cn.edu.evmenex.data.MeaResult;
import cn.edu.evmenex.data.RecordFile;
import cn.edu.evmenex.data.RecordHeader;
import cn.edu.evmenex.data.RespFrameResult;
import cn.edu.evmenex.data.RespMeaResult;
import cn.edu.evmenex.data.Timestamp;
import cn.edu.evmenex.serial.port.UwbResultDecoder;
import cn.edu.evmenex.util.PropertyManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Measurements from raw records, their aggregation and their smoothing.
 */
class MeaResultAlgTest {
    private static final double[] TAG = {1.0, 2.0, 0.5};

    @BeforeAll
    static void loadDefaults() throws Exception {
        PropertyManager.loadDefaultProperties();
    }

    @Test
    void recordGivesTheTagsDistanceAndPhaseAndTimeDifferences() throws Exception {
        MeaResultAlg.updateConfig(new PropertyManager());
        MeaResult.Builder mea = MeaResultAlg.calcMeaResult(record(), AnchorRecord.deviceInfo());
        assertEquals(AnchorRecord.distance(TAG, 0), mea.getDistance(), 0.01);
        assertEquals(3, mea.getRespMeaResultsCount());
        for (RespMeaResult resp : mea.getRespMeaResultsList()) {
            for (int i = 0; i < 8; i++) {
                double dd = AnchorRecord.distance(TAG, i) - AnchorRecord.distance(TAG, 0);
                RespMeaResult.SingleMeaResult single = resp.getSingleMeaResults(i);
                assertEquals(1.0, single.getReliability(), 1e-9);
                assertEquals(0, Math.IEEEremainder(single.getPhaseDiff() + 2 * Math.PI * dd / AnchorRecord.LAMBDA, 2 * Math.PI), 0.1);
                assertEquals(dd / AnchorRecord.DIS_PER_DWTTIME, single.getTimeDiff(), 20);
            }
        }
    }

    @Test
    void distanceWeighsEachResponseByReliabilityOverTimeSigma() throws Exception {
        MeaResultAlg.updateConfig(new PropertyManager());
        // Response 1 is 1 m too long, and its weaker edge gives it a larger time sigma.
        RecordFile.Builder record = record().toBuilder();
        RespFrameResult.Builder resp1 = record.getUwbResultBuilder().getRespResultsBuilder(1);
        resp1.setRespTxTs(resp1.getRespTxTs() - Math.round(2 / AnchorRecord.DIS_PER_DWTTIME));
        for (RespFrameResult.SingleUwbResult.Builder single : resp1.getSingleUwbResultsBuilderList()) {
            RespFrameResult.SingleUwbResult.RespCirResult.Builder cir = single.getRespCirBuilder();
            for (int t = 0; t < cir.getCirRealsCount(); t++) {
                cir.setCirReals(t, cir.getCirReals(t) / 4).setCirImags(t, cir.getCirImags(t) / 4);
            }
        }
        MeaResult.Builder mea = MeaResultAlg.calcMeaResult(record, AnchorRecord.deviceInfo());
        double sum = 0, sumW = 0;
        for (int r = 0; r < 3; r++) {
            RespMeaResult.SingleMeaResult master = mea.getRespMeaResults(r).getSingleMeaResults(0);
            double w = master.getReliability() / master.getTimeSigma();
            sum += w * (AnchorRecord.distance(TAG, 0) + (r == 1 ? 1 : 0));
            sumW += w;
        }
        assertEquals(sum / sumW, mea.getDistance(), 0.01);
    }

    @Test
    void maskedUwbsAndRecordsThatDoNotMatchTheirHeaderAreRejected() throws Exception {
        PropertyManager props = new PropertyManager();
        props.setProperty("mea_solver.uwb_mask", "253");
        MeaResultAlg.updateConfig(props);
        RespMeaResult resp = MeaResultAlg.calcMeaResult(record(), AnchorRecord.deviceInfo()).getRespMeaResults(0);
        assertEquals(0, resp.getSingleMeaResults(1).getReliability());
        assertEquals(1, resp.getSingleMeaResults(2).getReliability());

        RecordFile.Builder tooManyResps = record().toBuilder();
        tooManyResps.getRecordHeaderBuilder().getResultHeaderBuilder().setRespCount(4);
        assertNull(MeaResultAlg.calcMeaResult(tooManyResps, AnchorRecord.deviceInfo()));
        RecordFile.Builder badMaster = record().toBuilder();
        badMaster.getRecordHeaderBuilder().getResultHeaderBuilder().setMasterUwb(8);
        assertNull(MeaResultAlg.calcMeaResult(badMaster, AnchorRecord.deviceInfo()));
        assertNull(MeaResultAlg.calcMeaResult(record(), AnchorRecord.deviceInfo().toBuilder().setAnchorId(1).build()));
    }

    @Test
    void aggregationWeighsByReliabilityOverSigma() {
        MeaResult.Builder mea = MeaResult.newBuilder().setDistance(2);
        mea.addRespMeaResultsBuilder()
                .addSingleMeaResults(single(1, 0, 0.1, 0, 5))
                .addSingleMeaResults(single(1, 0.1, 0.1, 10, 5))
                .addSingleMeaResults(single(1, 3.0, 0.1, 0, 5))
                .addSingleMeaResults(single(0, 1, 0.1, 1, 5));
        mea.addRespMeaResultsBuilder()
                .addSingleMeaResults(single(1, 0, 0.1, 0, 5))
                .addSingleMeaResults(single(1, 0.4, 0.2, 20, 10))
                .addSingleMeaResults(single(1, -3.0, 0.1, 0, 5))
                .addSingleMeaResults(single(0, 2, 0.1, 2, 5));
        MeaResult.Builder agg = MeaResultAlg.aggMeaResult(mea);
        assertEquals(1, agg.getRespMeaResultsCount());
        RespMeaResult.SingleMeaResult uwb1 = agg.getRespMeaResults(0).getSingleMeaResults(1);
        assertEquals(0.2, uwb1.getPhaseDiff(), 1e-9);
        assertEquals(Math.sqrt(2) / 15, uwb1.getPhaseSigma(), 1e-9);
        assertEquals(40.0 / 3, uwb1.getTimeDiff(), 1e-9);
        assertEquals(Math.PI, Math.abs(agg.getRespMeaResults(0).getSingleMeaResults(2).getPhaseDiff()), 1e-6);
        assertEquals(0, agg.getRespMeaResults(0).getSingleMeaResults(3).getReliability());
    }

    @Test
    void meanFilterAveragesTheRecentSamplesOnly() throws Exception {
        MeanFilter.updateConfig(new PropertyManager());
        double smoothed = 0;
        for (int t = 0; t <= 15; t += 5) {
            MeaResult.Builder mea = MeaResult.newBuilder().setDistance(t).setDistanceSigma(1);
            mea.addRespMeaResultsBuilder().addSingleMeaResults(single(1, 0, 0.1, 0, 5))
                    .addSingleMeaResults(single(1, 0.1 * t, 0.1, t, 5));
            RecordHeader.Builder header = RecordHeader.newBuilder().setDataTimestamp(Timestamp.newBuilder().setSeconds(t));
            header.getResultHeaderBuilder().setAnchorId(1).setTagId(2).setUwbCount(2);
            smoothed = MeanFilter.smooth(mea, header.build()).getDistance();
        }
        // Weights exp(-0.5 * age); samples older than -ln(0.01) / 0.5 s are gone.
        double w = Math.exp(-2.5);
        assertEquals((10 * w + 15) / (w + 1), smoothed, 1e-9);
    }

    private static RespMeaResult.SingleMeaResult single(double rel, double phase, double phaseSigma, double time, double timeSigma) {
        return RespMeaResult.SingleMeaResult.newBuilder().setReliability(rel).setPhaseDiff(phase)
                .setPhaseSigma(phaseSigma).setTimeDiff(time).setTimeSigma(timeSigma).build();
    }

    /** The record that the anchor sends for the tag, as the serial module decodes it. */
    static RecordFile record() {
        List<RecordFile> records = new ArrayList<>();
        UwbResultDecoder decoder = new UwbResultDecoder();
        decoder.registerListener(records::add);
        AnchorRecord.packets(AnchorRecord.build(TAG, 3, true)).forEach(decoder::dataPacketDetected);
        return records.get(0);
    }
}
