/*
 * Computes a range (distance) estimate and per-antenna phase and time differences, each with an
 * error sigma, from one anchor's UWB measurement record. updateConfig must run first: it loads the
 * thresholds, builds the sinc table used for CIR interpolation, clears the per-device
 * antenna-distance cache and only then enables calcMeaResult. calcMeaResult validates the record,
 * caches the device's antenna distance matrix, gets one distance per response from calcDistance,
 * then calls calcRespResults. calcRespResults interpolates each UWB's CIR, scores it with
 * calcReliabilityAndAdjust and calcPhase, and expresses phase and time relative to the master UWB.
 * aggMeaResult can then merge the per-response results into a single reliability-weighted
 * response.
 */
package cn.edu.evmenex.alg;

import cn.edu.evmenex.data.DeviceInfo;
import cn.edu.evmenex.data.MeaResult;
import cn.edu.evmenex.data.RecordFileOrBuilder;
import cn.edu.evmenex.data.RespFrameResult;
import cn.edu.evmenex.data.RespMeaResult;
import cn.edu.evmenex.util.FileLoggerUtils;
import cn.edu.evmenex.util.PropertyManager;

import java.util.Arrays;
import java.util.HashMap;

import org.apache.commons.math3.complex.Complex;
import org.apache.logging.log4j.Logger;

/**
 * 处理测距结果，输出距离、PDOA、TDOA及其误差。
 * 本类方法均静态
 */
public class MeaResultAlg {

  // ***** 常量，请勿修改 *****

  // DWT_TIME_UNITS 约为 1/499.2e6/128 [s]，为1.0单位的DWT时间对应的时间间隔
  private static final double DWT_TIME_UNITS = 1.5650040064102565e-11;
  // SPEED_OF_LIGHT = 299792458.0 [m/s]，光速
  private static final double SPEED_OF_LIGHT = 299792458.0;
  // DIS_PER_DWTTIME = DWT_TIME_UNITS * SPEED_OF_LIGHT，1.0单位的DWT时间对应的距离
  private static final double DIS_PER_DWTTIME = 0.0046917639786157855;

  // 插值起点最多提前于CIR起始偏移的采样点数
  private static final int MAX_INTERP_AHEAD = 9;
  // 参与插值的CIR最大采样点数
  private static final int MAX_INTERP_LENGTH = 25;
  // INTERP_RANGE = 8, CIR上某一点的信号值会影响其前后INTERP_RANGE个采样间隔内的插值点
  private static final int INTERP_RANGE = 8;
  // 时间差误差相关参数
  private static final double DT_SIGMA_CIR_PARAM = 500;
  /**
   * Scales how far a UWB's wrapped resampling-delay difference lies from the response's mean; that
   * deviation is added to the time-difference variance in calcRespResults.
   */
  private static final double DT_SIGMA_RSMPDEL_PARAM = 4;
  // 最小dt误差
  private static final double MIN_DT_SIGMA2 = Math.pow(10.65697256466672, 2);
  // 最小pdoa误差
  private static final double MIN_PHASE_SIGMA2 = Math.pow(0.08726646259971647, 2);
  // 最小距离误差
  private static final double MIN_DISTANCE_SIGMA2 = Math.pow(0.05, 2); 

  // ***** 日志记录器 *****

  private static Logger logger;

  // ***** 配置 *****

  private static boolean isInitialized = false;
  // 判断CIR峰的阈值（相对第一个峰值的比例）
  private static double cirAdjustThreshold;
  // uwb_mask，二进制某一位为1处表示使用对应的UWB测量结果
  private static int uwbMask;
  // 估计TOA使用的插值倍数
  private static int cirInterpRatio;
  // TDOA可靠性阈值系数（相对天线间距）
  private static double reliabilityTdoa = 0;
  // CIR峰值低于所有UWB最大峰值的该比例时，可靠度置0
  private static double reliabilityCirAbs = 0.6;
  // master UWB的最小可靠度
  private static double minMasterReliability = 0.1;
  // pdoa和tdoa的误差缩放系数
  private static double pdoaSigmaCoef = 2.1, tdoaSigmaCoef = 0.9;
  // 根据节点间距限制tdoa
  private static double tdoaShrinkThres = 1.2, tdoaShrinkCoef = 0.5;

  /** 插值函数sinc(pi * x / cirInterpRatio)，数组长度INTERP_RANGE*cirInterpRatio*2+1 */
  private static double[] interpSinc;

  /** 保存各设备天线间的距离，单位为 {@code DWT_TIME_UNITS}，用于判断TDOA可靠性 */
  private static HashMap<DeviceInfo, double[][]> devices;

  /**
   * Private, so only the static members are used.
   */
  private MeaResultAlg() {
  }

  /**
   * 根据配置文件更新静态变量设置。
   *
   * @throws PropertyManager.PropertyMissingException 若缺少关键配置
   */
  public static void updateConfig(PropertyManager props) throws PropertyManager.PropertyMissingException, NumberFormatException {
    // A missing key or an unparsable number throws before isInitialized is set, but the fields
    // parsed before it keep their new values.
    uwbMask = Integer.parseInt(props.getPropertyNotNull("mea_solver.uwb_mask"));
    cirAdjustThreshold = Double.parseDouble(props.getPropertyNotNull("mea_solver.cir_adjust_threshold"));
    // Must be at least 1: it sizes interpSinc, and sample indexes are multiplied and divided by it
    // throughout.
    cirInterpRatio = Integer.parseInt(props.getPropertyNotNull("mea_solver.cir_interp_ratio"));
    reliabilityTdoa = Double.parseDouble(props.getPropertyNotNull("mea_solver.reliability_tdoa"));
    reliabilityCirAbs = Double.parseDouble(props.getPropertyNotNull("mea_solver.reliability_cirabs"));
    minMasterReliability = Double.parseDouble(props.getPropertyNotNull("mea_solver.min_master_reliability"));
    pdoaSigmaCoef = Double.parseDouble(props.getPropertyNotNull("mea_solver.pdoa_sigma_coef"));
    tdoaSigmaCoef = Double.parseDouble(props.getPropertyNotNull("mea_solver.tdoa_sigma_coef"));
    tdoaShrinkThres = Double.parseDouble(props.getPropertyNotNull("mea_solver.tdoa_shrink_thres"));
    tdoaShrinkCoef = Double.parseDouble(props.getPropertyNotNull("mea_solver.tdoa_shrink_coef"));
    // interpSinc
    int centerIndex = INTERP_RANGE * cirInterpRatio;
    // With centerIndex = INTERP_RANGE * ratio, a ratio of 4 gives 65 entries centred at index 32,
    // and entry centerIndex+i holds sinc(pi*i/ratio). Entries at whole multiples of the ratio are
    // about zero, so original samples pass through interpCir nearly unchanged.
    interpSinc = new double[centerIndex * 2 + 1];
    // Set directly because sin(x)/x is 0/0 at x = 0.
    interpSinc[centerIndex] = 1.0;
    for (int i = 1; i < centerIndex + 1; i++) {
      double sincX = Math.PI * i / cirInterpRatio;
      double sincY = Math.sin(sincX) / sincX;
      interpSinc[centerIndex + i] = sincY;
      interpSinc[centerIndex - i] = sincY;
    }
    // Replacing the map drops distance matrices cached under the previous configuration.
    devices = new HashMap<>();
    logger = FileLoggerUtils.getLogger("alg", MeaResultAlg.class.getName());
    // Set last, so calcMeaResult keeps returning null until the table and map exist.
    isInitialized = true;
  }

  /**
   * 根据锚点上传的测量数据，计算测量结果。
   * @param record 测量结果数据。
   * @param deviceInfo 设备信息，其锚点ID需与 {@code record} 一致。
   * @return 测量结果；未初始化、设备不匹配或计算失败时为null。
   */
  public static MeaResult.Builder calcMeaResult(RecordFileOrBuilder record, DeviceInfo deviceInfo) {
    if (!isInitialized) {
      return null;
    }
    // The anchor ID in the record header must equal the device's, otherwise the calibration values
    // would belong to another anchor.
    if (deviceInfo == null || deviceInfo.getAnchorId() != record.getRecordHeader().getResultHeader().getAnchorId()) {
      return null;
    }
    if (!isRecordConsistent(record)) {
      logger.warn("Record header does not match record content.");
      return null;
    }
    // The matrix is built once per DeviceInfo key and reused by later calls and by the TDOA checks
    // in calcRespResults.
    if (!devices.containsKey(deviceInfo)) {
      // save distance matrix
      int N = deviceInfo.getAntennaInfo().getAntennasCount();
      double[][] edm = new double[N][N];
      for (int i = 0; i < N; i++) {
        edm[i][i] = 0.0;
        for (int j = i + 1; j < N; j++) {
          edm[i][j] = Math.sqrt(
            Math.pow(deviceInfo.getAntennaInfo().getAntennas(i).getX() - deviceInfo.getAntennaInfo().getAntennas(j).getX(), 2) + 
            Math.pow(deviceInfo.getAntennaInfo().getAntennas(i).getY() - deviceInfo.getAntennaInfo().getAntennas(j).getY(), 2) + 
            Math.pow(deviceInfo.getAntennaInfo().getAntennas(i).getZ() - deviceInfo.getAntennaInfo().getAntennas(j).getZ(), 2)
          );
          // Converting to DWT time units lets the matrix be compared directly with timeDiff; with
          // coordinates in metres, antennas 0.0469 m apart give about 10 units.
          edm[i][j] /= DIS_PER_DWTTIME;
          edm[j][i] = edm[i][j];
        }
      }
      devices.put(deviceInfo, edm);
    }
    MeaResult.Builder meaResult = MeaResult.newBuilder();
    // distance
    double[] distances = calcDistance(record, meaResult);
    if (distances == null) {
      logger.warn("Failed to calculate distance.");
      return null;
    }
    // Resp
    calcRespResults(record, deviceInfo, meaResult);
    // 按master UWB的可靠度与时间误差对各Resp的距离加权
    int masterUwb = record.getRecordHeader().getResultHeader().getMasterUwb();
    // Each response is weighted by the master UWB's reliability divided by its time sigma; ratio
    // sums the plain reliabilities.
    double sumDis = 0.0, sumDisSigma = 0.0, sumW = 0.0, ratio = 0.0;
    for (int resp = 0; resp < record.getRecordHeader().getResultHeader().getRespCount(); resp++) {
      // Each response is weighted by the master UWB's reliability over its time sigma. The
      // reliability is at least minMasterReliability unless uwbMask clears the master bit.
      double w = meaResult.getRespMeaResults(resp).getSingleMeaResults(masterUwb).getReliability() / meaResult.getRespMeaResults(resp).getSingleMeaResults(masterUwb).getTimeSigma();
      sumDis += w * distances[resp];
      sumDisSigma += w * distances[resp] * distances[resp];
      sumW += w;
      ratio += meaResult.getRespMeaResults(resp).getSingleMeaResults(masterUwb).getReliability();
    }
    // sumDis becomes the weighted mean distance, and sumDisSigma becomes the weighted variance
    // plus the MIN_DISTANCE_SIGMA2 floor.
    sumDis /= sumW;
    sumDisSigma = sumDisSigma / sumW - sumDis * sumDis + MIN_DISTANCE_SIGMA2;
    meaResult.setDistance(sumDis);
    // The reliability sum is floored at 0.1 per response, which caps the sigma inflation below at
    // ten times.
    if (ratio < 0.1 * record.getRecordHeader().getResultHeader().getRespCount()) {
      ratio = 0.1 * record.getRecordHeader().getResultHeader().getRespCount();
    }
    // The sigma is sqrt(variance) * respCount / ratio; for example, 3 responses with master
    // reliabilities 1.0, 0.5 and 0.2 give ratio 1.7, so the sigma is scaled by 3/1.7, about 1.76.
    meaResult.setDistanceSigma(Math.sqrt(sumDisSigma) / ratio * record.getRecordHeader().getResultHeader().getRespCount());
    return meaResult;
  }

  /**
   * 将多次测距（Resp）的PDOA/TDOA根据可靠度加权平均，并在返回值中新建一个Resp存放结果。
   * 返回值的距离与输入相同，PDOA/TDOA为加权平均值，可靠度等于最大可靠度。
   * @param meaResult 多次测距的PDOA/TDOA结果（各Resp须具有相同的UWB个数）。
   * @return 构造好的加权平均结果。
   */
  public static MeaResult.Builder aggMeaResult(MeaResult.Builder meaResult) {
    // 对meaResult的PD/TD按可靠度加权平均，新建一个RespMeaResult结果
    int R = meaResult.getRespMeaResultsCount();
    // With no responses the input builder itself is returned, not a new one.
    if (R == 0) {
      return meaResult;
    }
    // The column count is taken from the first response, so every response must have at least C
    // single results.
    int C = meaResult.getRespMeaResults(0).getSingleMeaResultsCount();
    // 构造结果
    MeaResult.Builder ret = MeaResult.newBuilder();
    RespMeaResult.Builder resBuilder = RespMeaResult.newBuilder();
    ret.setMasterUwb(meaResult.getMasterUwb()).setDistance(meaResult.getDistance()).setDistanceSigma(meaResult.getDistanceSigma());
    // 变量
    double[][] coefs = new double[2][R + 1]; // [Pd/Td][respNum] -> coef
    double[] results = new double[4]; // pd、d_pd、td、d_td
    double reliability, tmp, tmp1;
    // Each UWB index c is merged independently across all R responses.
    for (int c = 0; c < C; c++) {
      // reliability
      reliability = 0;
      coefs[0][R] = 0;
      coefs[1][R] = 0;
      for (int r = 0; r < R; r++) {
        tmp = meaResult.getRespMeaResults(r).getSingleMeaResults(c).getReliability();
        if (tmp > reliability) {
          // 取可靠度最高的一块
          reliability = tmp;
        }
        // 计算coef
        if (tmp != 0) {
          // The weight is reliability over sigma, separately for phase and time; zero-reliability
          // entries get weight 0 and are not divided.
          coefs[0][r] = tmp / meaResult.getRespMeaResults(r).getSingleMeaResults(c).getPhaseSigma();
          coefs[1][r] = tmp / meaResult.getRespMeaResults(r).getSingleMeaResults(c).getTimeSigma();
        } else {
          coefs[0][r] = 0;
          coefs[1][r] = 0;
        }
        coefs[0][R] += coefs[0][r];
        coefs[1][R] += coefs[1][r];
      }
      // A default entry is still added so UWB indexes in the output stay aligned with the input.
      if (coefs[0][R] == 0 || coefs[1][R] == 0) {
        // 当前C的所有测量可靠度都为0
        resBuilder.addSingleMeaResults(RespMeaResult.SingleMeaResult.newBuilder());
        continue;
      }
      // phase, timeDiff
      results[0] = 0;
      results[1] = 0;
      results[2] = 0;
      results[3] = 0;
      tmp = 0.0f;
      // tmp holds the previous unwrapped phase, starting at 0, so each phase is unwrapped against
      // the one before it.
      for (int r = 0; r < R; r++) {
        coefs[0][r] /= coefs[0][R];
        coefs[1][r] /= coefs[1][R];
        // 将相位展开到与前一个相位相差不超过pi
        for (tmp1 = meaResult.getRespMeaResults(r).getSingleMeaResults(c).getPhaseDiff(); tmp1 - tmp >= Math.PI; tmp1 -= 2*Math.PI);
        for (; tmp1 - tmp < -Math.PI; tmp1 += 2*Math.PI);
        results[0] += coefs[0][r] * tmp1;
        tmp = tmp1;
        // Sigmas combine as the square root of the summed (weight * sigma)^2, as for independent
        // errors.
        results[1] += Math.pow(coefs[0][r] * meaResult.getRespMeaResults(r).getSingleMeaResults(c).getPhaseSigma(), 2);
        results[2] += coefs[1][r] * meaResult.getRespMeaResults(r).getSingleMeaResults(c).getTimeDiff();
        results[3] += Math.pow(coefs[1][r] * meaResult.getRespMeaResults(r).getSingleMeaResults(c).getTimeSigma(), 2);
      }
      // The weighted mean of unwrapped phases can leave (-pi, pi], so it is wrapped back.
      results[0] = wrapToPi(results[0]);
      results[1] = Math.sqrt(results[1]);
      results[3] = Math.sqrt(results[3]);
      // 放入
      resBuilder.addSingleMeaResults(
          RespMeaResult.SingleMeaResult.newBuilder()
              .setReliability(reliability)
              .setPhaseDiff(results[0])
              .setPhaseSigma(results[1])
              .setTimeDiff(results[2])
              .setTimeSigma(results[3])
      );
    }
    // The returned result always holds exactly one response, with one entry per UWB column.
    ret.addRespMeaResults(resBuilder);
    return ret;
  }

  // ************************

  /**
   * 检查记录头中的Resp数、UWB数、master UWB与CIR起始偏移是否与记录内容相符。
   */
  private static boolean isRecordConsistent(RecordFileOrBuilder record) {
    int respCount = record.getRecordHeader().getResultHeader().getRespCount();
    int uwbCount = record.getRecordHeader().getResultHeader().getUwbCount();
    int masterUwb = record.getRecordHeader().getResultHeader().getMasterUwb();
    // respCount may not exceed the responses present, and masterUwb must index a UWB within
    // uwbCount.
    if (respCount < 0 || respCount > record.getUwbResult().getRespResultsCount()
        || uwbCount <= 0 || masterUwb < 0 || masterUwb >= uwbCount) {
      return false;
    }
    for (int resp = 0; resp < respCount; resp++) {
      // Every response checked must carry at least uwbCount single results, so later indexing by
      // UWB stays in range.
      if (record.getUwbResult().getRespResults(resp).getSingleUwbResultsCount() < uwbCount) {
        return false;
      }
    }
    // Only the master CIR of the first response is checked, because calcRespResults takes its CIR
    // length for every response and UWB.
    if (respCount > 0) {
      int cirStartOffset = record.getRecordHeader().getResultHeader().getCirStartOffset();
      int cirLength = record.getUwbResult().getRespResults(0).getSingleUwbResults(masterUwb).getRespCir().getCirRealsCount();
      if (cirStartOffset < 0 || cirStartOffset >= cirLength) {
        return false;
      }
    }
    return true;
  }

  /**
   * 根据测量原始数据，计算出PDOA/TDOA。
   * @param record 测量数据。
   * @param meaResult [in][out] 存储PDOA/TDOA的变量。
   */
  private static void calcRespResults(RecordFileOrBuilder record, DeviceInfo deviceInfo, MeaResult.Builder meaResult) {
    int masterUwb = record.getRecordHeader().getResultHeader().getMasterUwb();
    int cirStartOffset = record.getRecordHeader().getResultHeader().getCirStartOffset();
    // This one length from response 0's master UWB bounds the interpolation window for all
    // responses and UWBs.
    int cirLength = record.getUwbResult().getRespResults(0).getSingleUwbResults(masterUwb).getRespCir().getCirRealsCount();
    // Starts at 0 and is only moved when cirStartOffset exceeds MAX_INTERP_AHEAD; since
    // cirStartOffset is fixed per record, every assignment gives the same value.
    int interpStartOffset = 0;
    for (int resp = 0; resp < record.getRecordHeader().getResultHeader().getRespCount(); resp++) {
      RespMeaResult.Builder respMeaResult = RespMeaResult.newBuilder();
      RespMeaResult.SingleMeaResult.Builder[] singleMeaResults =
        new RespMeaResult.SingleMeaResult.Builder[record.getRecordHeader().getResultHeader().getUwbCount()];
      // drsmpdel之和与有效UWB数，用于后续计算均值
      int sumDrsmpdel = 0, count = 0;
      // The master's receive timestamp and resampling delay are the references that every UWB's
      // time difference is taken against.
      long masterRxTs = record.getUwbResult().getRespResults(resp).getSingleUwbResults(masterUwb).getRespRxTs();
      int masterRsmpdel = record.getUwbResult().getRespResults(resp).getSingleUwbResults(masterUwb).getRespRsmpdel();
      double masterPhase = 0;
      // 各uwb的dt_sigma参数，其中[uwb][0]由FP附近CIR幅值的斜率得到，[uwb][1]为drsmpdel
      // 配合最后计算出的drsmpdel均值，共同确定dt_sigma
      double[][] dtSigmaParam = new double[record.getRecordHeader().getResultHeader().getUwbCount()][2];
      // 各uwb的CIR最大幅值，用于判断可靠度
      double[] cirMaxValue = new double[record.getRecordHeader().getResultHeader().getUwbCount()];
      // UWBs without CIR leave their builder null; they get a default entry at the end and are not
      // counted in the mean delay.
      for (int uwb = 0; uwb < record.getRecordHeader().getResultHeader().getUwbCount(); uwb++) {
        RespFrameResult.SingleUwbResult result = record.getUwbResult().getRespResults(resp).getSingleUwbResults(uwb);
        if (result.getRespCir().getCirRealsCount() == 0) {
          // no CIR data
          continue;
        }
        // 插值，提高找峰值的精度
        int interpCirLength; // 待插值CIR的实际长度
        // For cirStartOffset 20 the window starts at sample 10, so the start offset sits 10
        // samples into it, and the window length is min(25, cirLength - 10).
        if (cirStartOffset > MAX_INTERP_AHEAD) {
          // CIR上前段不进行插值
          interpStartOffset = cirStartOffset - MAX_INTERP_AHEAD - 1;
        }
        if (cirLength - interpStartOffset > MAX_INTERP_LENGTH) {
          interpCirLength = MAX_INTERP_LENGTH;
        } else {
          interpCirLength = cirLength - interpStartOffset;
        }
        // fpIndex, computed next, is the start offset's position in the interpolated window plus a
        // fraction of one original sample. That fraction is a timestamp expression taken modulo 64
        // and scaled by ratio/64; for example, ratio 8, offset difference 10 and remainder 40 give
        // 80 + 5 = 85.
        Complex[] cirInterped = interpCir(result.getRespCir(), interpStartOffset, interpCirLength);
        // 计算fp_index
        int fpIndex = (cirStartOffset - interpStartOffset) * cirInterpRatio + (int)((result.getRespRxTs() + 47040 + deviceInfo.getTrxAntDelay() - 8 * result.getRespRsmpdel()) % 64) * cirInterpRatio / 64;
        // 置值
        singleMeaResults[uwb] = RespMeaResult.SingleMeaResult.newBuilder();
        // reliability & PToA adjust
        double[] reliabilityAndAdjust = calcReliabilityAndAdjust(cirInterped, fpIndex);
        // Index 0 is the reliability, index 1 the edge adjustment in interpolated steps, and index
        // 2 the window's peak magnitude.
        cirMaxValue[uwb] = reliabilityAndAdjust[2]; // 暂存CIR峰值，用于判断可靠度
        // phase diff
        double[] phaseRes = calcPhase(cirInterped, fpIndex);
        // The master's raw phase is subtracted from every UWB in the second loop, so the master
        // ends at 0.
        if (uwb == masterUwb) {
          // master UWB的PDOA为0
          masterPhase = phaseRes[0];
        }
        // time diff
        int drsmpdel = result.getRespRsmpdel() - masterRsmpdel;
        // The delay difference is wrapped into [-32, 32] modulo 64; for example, 60 - 2 = 58
        // becomes -6.
        if (drsmpdel > 32) {
          drsmpdel -= 64;
        } else if (drsmpdel < -32) {
          drsmpdel += 64;
        }
        // In dt, the edge adjustment is turned from interpolated steps into timestamp units at 64
        // per original sample; for example, -8 steps with ratio 8 becomes -64.
        sumDrsmpdel += drsmpdel;
        // 相对master的接收时间差，扣除校准值与重采样延迟，并加上峰值位置的调整量
        double dt = uwbTimeMinus(result.getRespRxTs(), masterRxTs) - deviceInfo.getTimeDiffCali(uwb)
          - 4 * drsmpdel + reliabilityAndAdjust[1] / cirInterpRatio * 64;
        // dt sigma相关
        dtSigmaParam[uwb][0] =
          64000.0 / cirInterpRatio / (cirInterped[fpIndex + 1].abs() - cirInterped[fpIndex - 1].abs());
        // Entry 0, set above, is 64000/ratio divided by the magnitude rise across fpIndex, so a
        // steeper first-path edge gives a smaller time sigma.
        dtSigmaParam[uwb][1] = drsmpdel;
        // 放入
        singleMeaResults[uwb].setReliability(reliabilityAndAdjust[0])
            .setPhaseDiff(phaseRes[0] - deviceInfo.getPhaseDiffCali(uwb))
            // 根据UWB的可靠度对结果进行缩放
            .setPhaseSigma(phaseRes[1] * pdoaSigmaCoef / Math.max(reliabilityAndAdjust[0], 0.3))
            .setTimeDiff(dt);
        // Counts only UWBs with CIR data; meanDrsmpdel divides by this count.
        count++;
      }
      // Absent UWBs keep 0 here, which does not affect the maximum unless every value is 0.
      double cirMax = Arrays.stream(cirMaxValue).max().getAsDouble();
      double meanDrsmpdel = sumDrsmpdel * 1.0 / count;
      // 以master UWB为基准计算PDOA和TDOA
      double masterDt = singleMeaResults[masterUwb].getTimeDiff();
      for (int uwb = 0; uwb < record.getRecordHeader().getResultHeader().getUwbCount(); uwb++) {
        // 无CIR数据的UWB填入默认结果
        if (singleMeaResults[uwb] != null) {
          // Phase and time become relative to the master, so the master's own entry becomes 0 for
          // both.
          singleMeaResults[uwb].setPhaseDiff(wrapToPi(singleMeaResults[uwb].getPhaseDiff() - masterPhase));
          singleMeaResults[uwb].setTimeDiff(singleMeaResults[uwb].getTimeDiff() - masterDt);
          // For example, entry 0 = 20 and a delay deviation of 2 give 400 + 64 + 113.6, about
          // 577.6; the sigma is then 24.0 * tdoaSigmaCoef / max(reliability, 0.3).
          double dtSigma2 = Math.pow(dtSigmaParam[uwb][0], 2);
          dtSigma2 += Math.pow(DT_SIGMA_RSMPDEL_PARAM * (dtSigmaParam[uwb][1] - meanDrsmpdel), 2);
          dtSigma2 += MIN_DT_SIGMA2;
          // The sigma uses the reliability before the zeroing below; reliabilities under 0.3 count
          // as 0.3, so the inflation is capped at 1/0.3.
          singleMeaResults[uwb].setTimeSigma(Math.sqrt(dtSigma2) * tdoaSigmaCoef / Math.max(singleMeaResults[uwb].getReliability(), 0.3));
          // CIR峰值相对过小时可靠度置0
          if (cirMaxValue[uwb] < cirMax * reliabilityCirAbs) {
            // A UWB whose peak is below reliabilityCirAbs times the strongest UWB's peak in this
            // response is discarded.
            singleMeaResults[uwb].setReliability(0);
          }
          // TDOA超过天线间距对应的阈值时可靠度置0
          if (uwb != masterUwb && devices.containsKey(deviceInfo)) {
            // Both sides are in DWT time units, so a TDOA larger than reliabilityTdoa times the
            // antenna separation is treated as not physically possible.
            if (Math.abs(singleMeaResults[uwb].getTimeDiff()) > reliabilityTdoa * devices.get(deviceInfo)[uwb][masterUwb]) {
              singleMeaResults[uwb].setReliability(0);
            } else {
              // 根据天线距离压缩TDOA
              double thres = tdoaShrinkThres * devices.get(deviceInfo)[uwb][masterUwb];
              // Beyond the threshold the excess is scaled; with thres 100 and coefficient 0.5, 140
              // becomes 120 and -140 becomes -120, continuous at the threshold.
              if (singleMeaResults[uwb].getTimeDiff() > thres) {
                singleMeaResults[uwb].setTimeDiff(tdoaShrinkCoef * 
                (singleMeaResults[uwb].getTimeDiff() - thres) + thres);
              } else if (singleMeaResults[uwb].getTimeDiff() < -thres) {
                singleMeaResults[uwb].setTimeDiff(tdoaShrinkCoef * 
                (singleMeaResults[uwb].getTimeDiff() + thres) - thres);
              }
            }
          }
          // master的可靠度不低于minMasterReliability
          if (uwb == masterUwb && singleMeaResults[uwb].getReliability() < minMasterReliability) {
            // Applied after the zeroing above, so the master keeps a nonzero weight in
            // calcMeaResult unless uwbMask clears it.
            singleMeaResults[uwb].setReliability(minMasterReliability);
          }
          // uwb_mask
          if ((1 << uwb & uwbMask) == 0) {
            // The mask is applied last, so a cleared bit overrides the master floor.
            singleMeaResults[uwb].setReliability(0);
          }
          // Entries are added in UWB order, so index uwb in the output always matches the input
          // UWB.
          respMeaResult.addSingleMeaResults(singleMeaResults[uwb]);
        } else {
          respMeaResult.addSingleMeaResults(RespMeaResult.SingleMeaResult.getDefaultInstance());
        }
      }
      // Responses are appended in order, so calcMeaResult can index them with the same response
      // number.
      meaResult.addRespMeaResults(respMeaResult);
    }
  }

  /**
   * 对cir进行sinc插值，结果以复数形式输出，插值后采样间隔为原来的 {@code 1/cirInterpRatio}。
   * @param cir 原始cir。
   * @param offset 插值起点在原始cir中的采样点偏移。
   * @param length 参与插值的原始cir采样点数。
   * @return 插值后的cir，长度为 {@code (length - 1) * cirInterpRatio + 1}。
   */
  private static Complex[] interpCir(RespFrameResult.SingleUwbResult.RespCirResult cir, int offset, int length) {
    // For 25 samples at ratio 8 the output has 193 points, and original sample n of the window
    // lands at index n * 8.
    int interpLength = (length - 1) * cirInterpRatio + 1;
    Complex[] cirInterped = new Complex[interpLength];
    // Sinc 插值
    double[] cirInterpReals = new double[interpLength];
    double[] cirInterpImags = new double[interpLength];
    int k, interpRange = INTERP_RANGE * cirInterpRatio;
    // Every CIR sample is used, not just the window, so samples just outside the window still
    // contribute to points near its edges; contributions outside the output range are skipped.
    for (int i = 0; i < cir.getCirRealsCount(); i++) {
      for (int j = -interpRange; j <= interpRange; j++) {
        k = (i - offset) * cirInterpRatio + j;
        if (k < 0 || k >= interpLength) {
          continue;
        }
        // Real and imaginary parts are interpolated separately with the same sinc weight, which
        // keeps the phase of each point.
        cirInterpReals[k] += cir.getCirReals(i) * interpSinc[j + interpRange];
        cirInterpImags[k] += cir.getCirImags(i) * interpSinc[j + interpRange];
      }
    }
    // The Complex objects are built only after both sums are complete.
    for (int i = 0; i < interpLength; i++) {
      cirInterped[i] = new Complex(cirInterpReals[i], cirInterpImags[i]);
    }
    return cirInterped;
  }

  /**
   * 计算CIR得到的reliability和PToA_adjust。
   * @param cirInterped CIR插值结果向量。
   * @param fpIndex First path在插值结果中的index。
   * @return 长度为3的数组，依次为：1. reliability；2. PToA_adjust；3. CIR峰值大小
   */
  private static double[] calcReliabilityAndAdjust(Complex[] cirInterped, int fpIndex) {
    double[] cirAbs = new double[cirInterped.length];
    double[] cirAbsDiff = new double[cirInterped.length];
    // cirAbsDiff[0] stays 0; every other entry is the forward rise of the magnitude into sample i.
    for (int i = 0; i < cirInterped.length; i++) {
      cirAbs[i] = cirInterped[i].abs();
      if (i != 0) {
        cirAbsDiff[i] = cirAbs[i] - cirAbs[i - 1];
      }
    }
    // 查找直视径的峰值
    double cirAbsPeak = 0.0, threshold =
        Arrays.stream(cirAbsDiff, fpIndex, fpIndex + 5 * cirInterpRatio).max().getAsDouble() * 0.4, globalMax = Arrays.stream(cirAbs).max().getAsDouble();
    // 在fpIndex之后cirInterpRatio/2到3*cirInterpRatio的范围内查找
    for (int i = fpIndex + cirInterpRatio / 2; i < fpIndex + 3 * cirInterpRatio; i++) {
      // 一阶差分由非负变为负，即局部极大值
      if (cirAbsDiff[i] < 0.0 && cirAbsDiff[i - 1] >= 0.0) {
        // The search runs from half an original sample to three samples after fpIndex, with
        // threshold set to 0.4 times the largest rise in the five samples after fpIndex; this
        // first exit takes the local maximum where the slope turns negative.
        cirAbsPeak = cirAbs[i - 1];
        break;
      }
      // 斜率回升且前一斜率低于阈值
      if (cirAbsDiff[i] > cirAbsDiff[i - 1] && cirAbsDiff[i - 1] < threshold) {
        // The second exit takes a shoulder, where the slope had fallen below the threshold and
        // starts rising again.
        cirAbsPeak = cirAbs[i - 1];
        break;
      }
    }
    // A peak exactly 0.0 doubles as the not-found marker for both passes.
    if (cirAbsPeak == 0.0) {
      // 未找到时放宽条件：幅值需大于0.4 * globalMax，且斜率回升、前一斜率低于阈值
      for (int i = fpIndex + cirInterpRatio / 2; i < fpIndex + 3 * cirInterpRatio; i++) {
        // The fallback only accepts shoulders above 0.4 times the window's global maximum.
        if (cirAbs[i] > globalMax * 0.4) {
          if (cirAbsDiff[i] > cirAbsDiff[i - 1] && cirAbsDiff[i - 1] < threshold) {
            cirAbsPeak = cirAbs[i - 1];
            break;
          }
        }
      }
    }
    // All zeros give reliability 0 and no adjustment, and the 0 peak also fails the
    // relative-amplitude check in calcRespResults.
    if (cirAbsPeak == 0.0) {
      // 未找到峰值
      return new double[] { 0f, 0f, 0f };
    }
    // 从fpIndex向前找到第一个下降点，取其之前的最大值作为前置峰值
    double peakAhead = 0.0;
    // Walking back from fpIndex, the first sample larger than its successor ends the rising run;
    // peakAhead is the maximum before that sample, or 0 if the run reaches index 1.
    for (int i = fpIndex; i >= 1; i--) {
      if (cirAbs[i] > cirAbs[i + 1]) {
        peakAhead = Arrays.stream(cirAbs, 0, i).max().getAsDouble();
        break;
      }
    }
    // reliability = exp(-(peakAhead/cirAbsPeak - 0.05)*3 + (cirAbsPeak/globalMax - 0.9)*3)，上限为1

    // ret[0]: reliability
    double[] ret = new double[3];
    // With no earlier peak and the peak equal to globalMax the exponent is 0.45, so the result is
    // capped at 1; with ratios 0.3 and 0.5 the exponent is -1.95, giving 0.142.
    ret[0] = Math.exp(-(peakAhead/cirAbsPeak - 0.05)*3 + (cirAbsPeak/globalMax - 0.9)*3);
    if (ret[0] > 1.0) {
      ret[0] = 1.0;
    }

    // ret[1]: PToA_adjust
    // 从fpIndex - 30开始，查找第一个超过 cirAdjustThreshold * cirAbsPeak 的点
    for (int i = Math.max(fpIndex - 30, 0); i < cirInterped.length; i++) {
      // The search starts 30 interpolated samples before fpIndex, or at 0. A negative result
      // means the edge is earlier than fpIndex; if nothing exceeds the threshold, the value stays
      // 0.
      if (cirAbs[i] > cirAbsPeak * cirAdjustThreshold) {
        ret[1] = i - fpIndex; // 可能为负值
        break;
      }
    }

    // ret[2]: CIR峰值大小
    ret[2] = globalMax;

    // Index 2 holds the maximum over the whole window rather than cirAbsPeak; the caller compares
    // it across UWBs.
    return ret;
  }

  /**
   * 计算CIR上从fpIndex起一个原始采样间隔内的平均相位。
   * @param cirInterped 插值结果向量。
   * @param fpIndex 计算相位的起点。
   * @return 长度为2的数组，依次为相位和相位的误差。
   */
  private static double[] calcPhase(Complex[] cirInterped, int fpIndex) {
    // Summing ratio+1 complex points spanning one original sample before taking atan2 lets strong
    // samples dominate and needs no phase unwrapping.
    double sumReal = 0.0, sumImag = 0.0;
    for (int i = fpIndex; i <= fpIndex + cirInterpRatio; i++) {
      sumReal += cirInterped[i].getReal();
      sumImag += cirInterped[i].getImaginary();
    }
    double meanPhase = Math.atan2(sumImag, sumReal);
    double sumCirAbs = 0.0;
    double sumSigma = 0.0;
    for (int i = fpIndex; i <= fpIndex + cirInterpRatio; i++) {
      double cirAbs = cirInterped[i].abs();
      sumCirAbs += cirAbs;
      // Each point's wrapped deviation from the mean phase is squared and weighted by its
      // magnitude.
      sumSigma += cirAbs * Math.pow(wrapToPi(Math.atan2(cirInterped[i].getImaginary(),cirInterped[i].getReal()) - meanPhase), 2);
    }
    // The floor MIN_PHASE_SIGMA2 means identical phases still give a sigma of about 0.0873 rad.
    double sigmaPhase = Math.sqrt(sumSigma / sumCirAbs + MIN_PHASE_SIGMA2);
    return new double[]{meanPhase, sigmaPhase};
  }

  /** 计算各次Resp的距离；Resp少于2个时返回null。 */
  private static double[] calcDistance(RecordFileOrBuilder record, MeaResult.Builder meaResult) {
    int respCount = record.getRecordHeader().getResultHeader().getRespCount();
    // At least two responses are needed, because the clock ratio below uses the first and last
    // response.
    if (respCount < 2) {
      return null;
    }
    int masterUwb = record.getRecordHeader().getResultHeader().getMasterUwb();
    // The clock ratio is the master receive span over the transmit span between the first and last
    // responses; for example, 1000010 over 1000000 gives 1.00001.
    double clkError = 1.0 * uwbTimeMinus(
      record.getUwbResult().getRespResults(respCount - 1).getSingleUwbResults(masterUwb).getRespRxTs(),
      record.getUwbResult().getRespResults(0).getSingleUwbResults(masterUwb).getRespRxTs()
    ) / uwbTimeMinus(
      record.getUwbResult().getRespResults(respCount - 1).getRespTxTs(),
      record.getUwbResult().getRespResults(0).getRespTxTs()
    );
    double[] respDis = new double[respCount];
    for (int resp = 0; resp < respCount; resp++) {
      // The round trip is the response receive time minus the poll transmit time, less the reply
      // delay scaled by the clock ratio; for example, 20000 - 19000 leaves 1000 units, about 2.35
      // m after halving.
      double tof = uwbTimeMinus(record.getUwbResult().getRespResults(resp).getSingleUwbResults(masterUwb).getRespRxTs(), record.getUwbResult().getPollResult().getPollTxTs())
        - clkError * uwbTimeMinus(record.getUwbResult().getRespResults(resp).getRespTxTs(), record.getUwbResult().getPollResult().getPollRxTs());
      respDis[resp] = tof * DIS_PER_DWTTIME / 2.0;
    }
    return respDis;
  }

  /**
   * 计算两个UWB内部时间戳的差。
   * @return time1 - time2，差值超过表示范围一半时按回绕处理。
   */
  private static long uwbTimeMinus(long time1, long time2) {
    // For time1 = 5 and time2 = 1099511627770, the raw difference -1099511627765 is below the
    // lower bound, so adding the modulus gives 11.
    long ret = time1 - time2;
    if (ret > 549755813887L) {
      ret -= 1099511627776L;
    } else if (ret < -549755813887L) {
      ret += 1099511627776L;
    }
    return ret;
  }

  /**
   * 将一个弧度值包裹到(-pi, +pi]之间。
   * @param angle 弧度值。
   * @return 在(-pi, +pi]之间的弧度值。
   */
  private static double wrapToPi(double angle) {
    // Each loop removes one full turn per pass; for example, 7.0 becomes 0.717 and -pi becomes
    // +pi.
    for(; angle > Math.PI; angle -= 2*Math.PI);
    for(; angle <= -Math.PI; angle += 2*Math.PI);
    return angle;
  }

}
