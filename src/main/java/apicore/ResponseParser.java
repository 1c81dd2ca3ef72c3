/*
 * Turns the JSON from a face-matching backend into a MatchFacesResponse. buildResponse reads the
 * body of an HttpResult twice: once for per-image face detections, then for compared face pairs.
 * It links each pair to its detected faces through findFace. An error carried on the HttpResult
 * becomes a MatchFacesException via toErrorCode, yet detections and pairs parsed from the body are
 * still returned beside it. parseErrorInfo is the decoder the matching services use as parseError,
 * and its ErrorDetails is what buildResponse later casts back.
 */
package apicore;

import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Base64;

import com.ralnevio.facesdk.enums.MatchFacesErrorCode;
import com.ralnevio.facesdk.exception.MatchFacesException;
import com.ralnevio.facesdk.model.MatchFacesImage;
import com.ralnevio.facesdk.model.results.matchfaces.MatchFacesComparedFace;
import com.ralnevio.facesdk.model.results.matchfaces.MatchFacesComparedFacesPair;
import com.ralnevio.facesdk.model.results.matchfaces.MatchFacesDetection;
import com.ralnevio.facesdk.model.results.matchfaces.MatchFacesDetectionFace;
import com.ralnevio.facesdk.model.results.matchfaces.MatchFacesResponse;
import com.ralnevio.facesdk.request.MatchFacesRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ResponseParser {

    /**
     * A missing results array gives category 11, but a nonzero code is checked afterwards and
     * replaces it. So a body with code 5 yields ErrorDetails(ErrorCategory.of(5)) whether or not
     * results is present. Returns null only when results exists and code is absent or 0.
     */
    public static ErrorDetails parseErrorInfo(JSONObject response) {
        ErrorDetails err = null;
        JSONArray results = response.optJSONArray("results");
        if (results == null) {
            err = new ErrorDetails(11);
        }
        int status = response.optInt("code");
        if (status != 0) {
            err = new ErrorDetails(ErrorCategory.of(status));
        }
        return err;
    }

    public static MatchFacesResponse buildResponse(MatchFacesRequest request, HttpResult result) {
        List<MatchFacesDetection> detections = new ArrayList<>();
        try {
            final String body = result.body;
            // A null body leaves the detections empty; a JSONException ends this pass but keeps
            // the detections already added.
            JSONObject responseJson = body == null ? null : new JSONObject(body);
            JSONArray jDetections = responseJson == null ? null : responseJson .optJSONArray("detections");
            if (jDetections != null)
                //noinspection ConstantConditions
                for (int k = 0; k < jDetections.length(); k++) {
                    JSONObject jDetection = jDetections.optJSONObject(k);
                    if (jDetection != null) {
                        // imageIndex picks the request image this detection belongs to; optInt
                        // gives 0 when the key is missing.
                        int index = jDetection.optInt("imageIndex");
                        int status = jDetection.optInt("status");
                        MatchFacesImage image = request.getImages().get(index);
                        MatchFacesDetection.MatchFacesDetectionBuilder builder = new MatchFacesDetection.MatchFacesDetectionBuilder(index, image);
                        // A nonzero status marks the whole image as failed, and its faces are not
                        // read.
                        if (status != 0) {
                            builder.withError(toErrorCode(ErrorCategory.of(status)));
                        } else {
                            JSONArray jFaces = jDetection.optJSONArray("faces");
                            if (jFaces != null)
                                //noinspection ConstantConditions
                                for (int j = 0; j < jFaces.length(); j++) {
                                    JSONObject jFace = jFaces.optJSONObject(j);
                                    if (jFace != null) {
                                        int faceIndex = jFace.optInt("faceIndex");
                                        // Left null rather than 0 when absent, so a missing angle
                                        // stays distinguishable.
                                        Double rotationAngle = jFace.has("rotationAngle")
                                                ? jFace.optDouble("rotationAngle") : null;
                                        JSONArray jLandmarks = jFace.optJSONArray("landmarks");
                                        List<Point> landmarks = new ArrayList<>();
                                        if (jLandmarks != null)
                                            for (int l = 0; l < jLandmarks.length(); l++) {
                                                JSONArray jPoint = jLandmarks.optJSONArray(l);
                                                // Only two-element [x, y] entries become points;
                                                // other entries are dropped without error.
                                                if (jPoint != null && jPoint.length() == 2) {
                                                    landmarks.add(new Point(jPoint.optInt(0), jPoint.optInt(1)));
                                                }
                                            }
                                        Rect roi = null;
                                        JSONArray jRoi = jFace.optJSONArray("roi");
                                        if (jRoi != null && jRoi.length() == 4) {
                                            // roi is [x, y, width, height] turned into edges: [10,
                                            // 20, 30, 40] gives Rect(10, 20, 40, 60); any other
                                            // length leaves roi null.
                                            int x = jRoi.optInt(0), y = jRoi.optInt(1);
                                            roi = new Rect(x, y, x + jRoi.optInt(2), y + jRoi.optInt(3));
                                        }
                                        MatchFacesDetectionFace.MatchFacesDetectionFaceBuilder faceBuilder = new MatchFacesDetectionFace.MatchFacesDetectionFaceBuilder()
                                                .withDetails(faceIndex, rotationAngle, landmarks, roi);
                                        String jThumbnail = jFace.optString("thumbnail");
                                        // The thumbnail is Base64-decoded into a Bitmap only when
                                        // the field holds text.
                                        if (!jThumbnail.isEmpty()) {
                                            byte[] thumb = Base64.decode(jThumbnail, Base64.NO_WRAP);
                                            faceBuilder.withThumbnail(BitmapFactory.decodeByteArray(thumb, 0, thumb.length));
                                        }
                                        builder.addFace(faceBuilder.build());
                                    }
                                }
                        }
                        detections.add(builder.build());
                    }
                }
        } catch (JSONException ignored) {
        }

        List<MatchFacesComparedFacesPair> pairs = new ArrayList<>();
        // The body is parsed again for comparison results; the detections from the first pass are
        // needed here to attach faces to each pair.
        try {
            final String body = result.body;
            JSONObject responseJson = body == null ? null : new JSONObject(body);
            JSONArray jResults = responseJson == null ? null : responseJson.optJSONArray("results");
            if (jResults != null)
                //noinspection ConstantConditions
                for (int r = 0; r < jResults.length(); r++) {
                    JSONObject jResult = jResults.optJSONObject(r);
                    if (jResult != null) {
                        // Similarity and score stay null when absent and are narrowed from double
                        // to float.
                        Float similarity = jResult.has("similarity")
                                ? (float) jResult.optDouble("similarity") : null;
                        Float score = jResult.has("score")
                                ? (float) jResult.optDouble("score") : null;
                        MatchFacesComparedFacesPair pair = null;
                        // All four index keys are required: getInt throws for a missing one, and
                        // this inner catch drops only that pair while the loop goes on.
                        try {
                            int source1Index = jResult.getInt("firstIndex");
                            int source1faceIndex = jResult.getInt("firstFaceIndex");
                            int source2Index = jResult.getInt("secondIndex");
                            int source2faceIndex = jResult.getInt("secondFaceIndex");
                            // A pair naming an image index beyond the request's image count is
                            // skipped.
                            if (source1Index >= request.getImages().size() ||  source2Index >= request.getImages().size()) {
                                continue;
                            }
                            // Either face is null when its image has no successful detection or no
                            // face with that index.
                            MatchFacesDetectionFace face1 = findFace(detections, source1Index, source1faceIndex);
                            MatchFacesDetectionFace face2 = findFace(detections, source2Index, source2faceIndex);
                            // may be null
                            MatchFacesComparedFace compared1 = new MatchFacesComparedFace.MatchFacesComparedFaceBuilder()
                                    .withDetails(source1Index, request.getImages().get(source1Index), source1faceIndex, face1)
                                    .build();
                            MatchFacesComparedFace compared2 = new MatchFacesComparedFace.MatchFacesComparedFaceBuilder()
                                    .withDetails(source2Index, request.getImages().get(source2Index), source2faceIndex, face2)
                                    .build();
                            MatchFacesException err = null;
                            // A per-pair errorCode becomes a MatchFacesException on the pair, with
                            // errorMsg as its text.
                            if (jResult.has("errorCode")) {
                                MatchFacesErrorCode errorCode = toErrorCode(ErrorCategory.of(jResult.optInt("errorCode")));
                                String errorMsg = jResult.optString("errorMsg");
                                err = new MatchFacesException(errorCode, errorMsg);
                            }
                            pair = new MatchFacesComparedFacesPair.MatchFacesComparedFacesPairBuilder()
                                    .withFaces(compared1, compared2, err, similarity, score).build();
                        } catch (JSONException ignored) {
                        }
                        if (pair != null) {
                            pairs.add(pair);
                        }
                    }
                }
        } catch (JSONException ignored) {
        }
        // When there is no error, the response carries a null exception.
        if (result.error == null) {
            return new MatchFacesResponse.MatchFacesResponseBuilder()
                    .withResults(detections, pairs, null)
                    .build();
        }
        MatchFacesException parsedError = null;
        // One case expects result.error.exception to be the ErrorDetails produced by
        // parseErrorInfo and maps its category through toErrorCode. Every other case becomes
        // API_CALL_FAILED with the error's message.
        switch (ResponseErrorType.ordinal(result.error.type)) {
            case 1:
                MatchFacesErrorCode code = ResponseParser.toErrorCode(
                        ((ErrorDetails) result.error.exception).code);
                parsedError = new MatchFacesException(code, result.error.getMessage());
                break;
            case 0:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                parsedError = new MatchFacesException(MatchFacesErrorCode.API_CALL_FAILED, result.error.getMessage());
                break;
        }
        return new MatchFacesResponse.MatchFacesResponseBuilder()
                .withResults(detections, pairs, parsedError)
                .build();
    }

    /**
     * Maps an ErrorCategory value by switching on the value minus one. For example, 2 becomes case
     * 1, FACE_NOT_DETECTED, and 5 becomes case 4, which is unlisted and falls to
     * PROCESSING_FAILED. Callers must not pass zero, which throws NullPointerException.
     */
    public static MatchFacesErrorCode toErrorCode(int errorCode) {
        // 0 stands for no error category at all
        if (errorCode == 0) {
            throw new NullPointerException();
        }
        final MatchFacesErrorCode code;
        switch (errorCode - 1) {
            case 0:
                code = MatchFacesErrorCode.IMAGE_EMPTY;
                break;
            case 1:
                code = MatchFacesErrorCode.FACE_NOT_DETECTED;
                break;
            case 2:
                code = MatchFacesErrorCode.LANDMARKS_NOT_DETECTED;
                break;
            case 3:
                code = MatchFacesErrorCode.FACE_ALIGNER_FAILED;
                break;
            case 5:
                code = MatchFacesErrorCode.NO_LICENSE;
                break;
            case 9:
                code = MatchFacesErrorCode.IMAGES_COUNT_LIMIT_EXCEEDED;
                break;
            default:
                code = MatchFacesErrorCode.PROCESSING_FAILED;
        }
        return code;
    }

    /**
     * A linear search returning the first face whose image index and face index both match, or
     * null when there is none.
     */
    public static MatchFacesDetectionFace findFace(List<MatchFacesDetection> detections, int imageIndex, int faceIndex) {
        for (MatchFacesDetection detection : detections) {
            if (detection.getImageIndex() == imageIndex) {
                for (MatchFacesDetectionFace face : detection.getFaces()) {
                    if (face.getFaceIndex() == faceIndex) {
                        return face;
                    }
                }
            }

        }
        return null;
    }

}
