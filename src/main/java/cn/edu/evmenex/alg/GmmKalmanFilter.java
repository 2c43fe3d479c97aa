/*
 * Runs a Gaussian-mixture Kalman filter in which the state density is a weighted list of Gaussian
 * components. predict pushes each component through the linear model in place. update pairs every
 * state component with every accepted observation component, then prunes and renormalises the
 * resulting weights. update needs a non-empty state and replaces the state list only when the
 * weight checks pass. minMaxWeight is static and shared by all calls.
 */
package cn.edu.evmenex.alg;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.apache.commons.math3.linear.LUDecomposition;
import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.RealVector;

public class GmmKalmanFilter {
    /**
     * Orders components by weight alone, so sorting in reverse order puts the heaviest component
     * first.
     */
    public static class GmmComponent implements Comparable<GmmComponent> {
        public double w;
        public RealVector X;
        public RealMatrix P;

        @Override
        public int compareTo(GmmComponent o) {
            return Double.compare(this.w, o.w);
        }
    }

    public static class GmmPdf {
        public ArrayList<GmmComponent> components;
    }

    public static class KFModel {
        public RealMatrix A;
        public double coefQ;
        public RealMatrix Q;
        public RealMatrix H;
        public GmmPdf obs;  // 观测中应含有 R
    }

    private GmmKalmanFilter(){}

    /**
     * update rejects its result when the largest unnormalised weight falls below this; at 0 it
     * never rejects on this ground.
     */
    public static double minMaxWeight = 0;

    public static void predict(GmmPdf state, KFModel model) {
        RealMatrix AT = model.A.transpose();
        // Scales a new copy of Q by coefQ on each call, so the model's stored Q keeps its value.
        RealMatrix Q = model.Q.scalarMultiply(model.coefQ);
        for (GmmComponent component : state.components) {
            component.X = model.A.operate(component.X);
            component.P = model.A.multiply(component.P).multiply(AT).add(Q);
        }
    }

    public static boolean update(GmmPdf state, KFModel model, double outputThreshold,
                                 double minSeparateDis) {
        double weightSum = 0;
        int Ns = state.components.size();
        int No = model.obs.components.size();
        double maxWeight = 0;
        ArrayList<GmmComponent> updatedState = new ArrayList<>(Ns * No);
        RealMatrix HT = model.H.transpose();
        // Throws when the state has no components, because get(0) has nothing to read.
        int dim = state.components.get(0).X.getDimension();
        RealMatrix I = MatrixUtils.createRealIdentityMatrix(dim);
        for (GmmComponent statePdf : state.components) {
            RealMatrix HPHT = model.H.multiply(statePdf.P).multiply(HT);
            for (int i = 0; i < model.obs.components.size(); i++) {
                GmmComponent obsPdf = model.obs.components.get(i);
                boolean isValid = true;
                // Skips an observation lying within minSeparateDis of any earlier one, so among
                // near-duplicates only the first in list order is used; a value of 0 disables
                // this, since a norm is never below 0.
                for (int j = 0; j < i; j++) {
                    if (obsPdf.X.subtract(model.obs.components.get(j).X)
                            .getNorm() < minSeparateDis) {
                        isValid = false;
                        break;
                    }
                }
                if (isValid) {
                    // Inverts the innovation covariance S = HPHᵀ + R; MatrixUtils.inverse throws
                    // when S is singular.
                    RealMatrix PyInv = MatrixUtils.inverse(HPHT.add(obsPdf.P));
                    // K = PHT(HPHT+R)^-1
                    RealMatrix K = statePdf.P.multiply(HT).multiply(PyInv);
                    // residual = y-h(x)
                    RealVector e = obsPdf.X.subtract(model.H.operate(statePdf.X));

                    GmmComponent component = new GmmComponent();
                    component.X = statePdf.X.add(K.operate(e));
                    component.P = I.subtract(K.multiply(model.H)).multiply(statePdf.P);
                    // Multiplies both prior weights by the Gaussian likelihood of the residual,
                    // exp(-0.5·eᵀS⁻¹e) / (2π·sqrt(det S)); the square root of det(S⁻¹) is taken in
                    // the divisor, which gives sqrt(det S) here.
                    component.w = statePdf.w * obsPdf.w * Math.exp(-0.5 * PyInv.operate(e).dotProduct(e))
                            / (2 * Math.PI / Math.sqrt(new LUDecomposition(PyInv).getDeterminant()));
                    weightSum += component.w;
                    updatedState.add(component);

                    if (component.w > maxWeight)
                        maxWeight = component.w;
                }
            }
        }

        // A zero sum means no pair was accepted or every likelihood underflowed; returning false
        // then leaves the state unchanged.
        if (weightSum != 0 && !(maxWeight < minMaxWeight)) {
            updatedState.sort(Collections.reverseOrder());
            Iterator<GmmComponent> iter = updatedState.iterator();
            double finalWeightSum = 0;
            while (iter.hasNext()) {
                GmmComponent component = iter.next();
                // Pruning is measured against the sum taken before any removal: with a threshold
                // of 0.01 and a sum of 2, weights below 0.02 are dropped.
                if (component.w < outputThreshold * weightSum) {
                    iter.remove();
                    continue;
                }
                finalWeightSum += component.w;
            }

            // Renormalises the survivors so that their weights sum to 1.
            for (GmmComponent component : updatedState)
                component.w /= finalWeightSum;

            state.components = updatedState;
            return true;
        }
        return false;
    }
}
