/*
 * Turns a match request into one JSON string, numbering images by their list position. A missing
 * image or bitmap aborts the whole request with IMAGE_EMPTY before anything is returned, and a
 * JSON failure becomes PROCESSING_FAILED, so callers catch only MatchFacesException.
 */
package apicore;

import com.ralnevio.facesdk.enums.MatchFacesErrorCode;
import com.ralnevio.facesdk.exception.MatchFacesException;
import com.ralnevio.facesdk.model.MatchFacesImage;
import com.ralnevio.facesdk.request.MatchFacesRequest;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Writes a match request as the face API and the native core read it:
 * {"images":[{"index":0,"type":"LIVE","detectAll":false,"data":"base64"}, ...]}.
 */
public final class RequestSerializer {

    public static String serialize(MatchFacesRequest request) throws MatchFacesException {
        List<MatchFacesImage> images = request.getImages();
        if (images == null || images.isEmpty()) {
            throw new MatchFacesException(MatchFacesErrorCode.IMAGE_EMPTY, "The request has no images");
        }
        JSONArray jImages = new JSONArray();
        try {
            for (int i = 0; i < images.size(); i++) {
                MatchFacesImage image = images.get(i);
                if (image == null || image.getBitmap() == null) {
                    // The message names the failing index: "Image 1 has no bitmap" when the second
                    // image lacks one.
                    throw new MatchFacesException(MatchFacesErrorCode.IMAGE_EMPTY, "Image " + i + " has no bitmap");
                }
                // index is the position in the list, so three images get 0, 1 and 2.
                jImages.put(new JSONObject()
                        .put("index", i)
                        .put("type", image.getImageType())
                        .put("detectAll", image.isDetectAll())
                        .put("data", image.getBase64Image()));
            }
            return new JSONObject().put("images", jImages).toString();
        } catch (JSONException e) {
            // Only the JSON exception's message is kept; the cause is not chained.
            throw new MatchFacesException(MatchFacesErrorCode.PROCESSING_FAILED, e.getMessage());
        }
    }
}
