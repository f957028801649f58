/*
 * Drives the scan loop on the main thread through three states. PREVIEW means a frame or a decode
 * is in flight, and the decode thread reports decode_succeeded or decode_failed. A failure asks
 * for the next frame; a success goes to the activity and, if the activity stays open, restarts
 * after a delay. DONE, set by quitSynchronously, turns every later message into a no-op.
 * CameraManager must be initialised and the camera opened before construction.
 */
package com.elbefen.medicalcenter.qrcamera;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.elbefen.medicalcenter.R;
import com.elbefen.medicalcenter.activity.ScanCodeActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.Map;
import java.util.Vector;

/**
 * 扫码流程（主线程）：预览取帧 -> 解码线程解码 -> 成功交给 ScanCodeActivity.handleDecode，失败再取下一帧；
 * 预览期间定时自动对焦。
 */
public final class CaptureActivityHandler extends Handler {

	private static final String BARCODE_BITMAP = "barcode_bitmap";

	/**结果没有让页面关闭时，隔这么久继续扫描**/
	private static final long RESTART_DELAY_MS = 1500L;

	private enum State {
		PREVIEW, SUCCESS, DONE
	}

	private final ScanCodeActivity activity;
	private final MultiFormatReader multiFormatReader;
	private final HandlerThread decodeThread;
	private final Handler decodeHandler;
	private State state;

	/**
	 * @param decodeFormats 要识别的码制，为 null 时识别所有码制
	 * @param characterSet 文字编码，为 null 时自动判断
	 */
	public CaptureActivityHandler(ScanCodeActivity activity,
			Vector<BarcodeFormat> decodeFormats, String characterSet) {
		// Bound to the main looper, so results sent from the decode thread arrive on the UI
		// thread.
		super(Looper.getMainLooper());
		this.activity = activity;

		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(
				DecodeHintType.class);
		// An empty format list is treated like null, which leaves the reader to try every format
		// it supports.
		if (decodeFormats != null && !decodeFormats.isEmpty()) {
			hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
		}
		if (characterSet != null) {
			hints.put(DecodeHintType.CHARACTER_SET, characterSet);
		}
		multiFormatReader = new MultiFormatReader();
		multiFormatReader.setHints(hints);

		// Decoding runs on its own thread so a slow frame does not block the UI; the reader is
		// used only on that thread.
		decodeThread = new HandlerThread("decode");
		decodeThread.start();
		decodeHandler = new Handler(decodeThread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == R.id.decode) {
					decode((byte[]) msg.obj, msg.arg1, msg.arg2);
				}
			}
		};

		// Starting in SUCCESS lets restartPreviewAndDecode pass its check and begin the first
		// cycle.
		state = State.SUCCESS;
		CameraManager.get().startPreview();
		restartPreviewAndDecode();
	}

	@Override
	public void handleMessage(Message msg) {
		if (state == State.DONE) {
			// 已退出：解码线程迟到的结果不再处理
			return;
		}
		switch (msg.what) {
		case R.id.auto_focus:
			// A focus result that arrives after a success is ignored, so focusing pauses until the
			// next restart.
			if (state == State.PREVIEW) {
				CameraManager.get().requestAutoFocus(this, R.id.auto_focus);
			}
			break;
		case R.id.restart_preview:
			restartPreviewAndDecode();
			break;
		case R.id.decode_succeeded:
			state = State.SUCCESS;
			Bitmap barcode = msg.getData().getParcelable(BARCODE_BITMAP);
			activity.handleDecode((Result) msg.obj, barcode);
			if (!activity.isFinishing()) {
				// 页面只接收二维码，其它结果不关闭页面：稍后继续扫描
				sendEmptyMessageDelayed(R.id.restart_preview, RESTART_DELAY_MS);
			}
			break;
		case R.id.decode_failed:
			state = State.PREVIEW;
			CameraManager.get().requestPreviewFrame(decodeHandler, R.id.decode);
			break;
		}
	}

	/**
	 * 停止预览和解码线程，等解码线程结束，并丢掉还没处理的结果
	 */
	public void quitSynchronously() {
		state = State.DONE;
		CameraManager.get().stopPreview();
		// quit stops the decode looper without running the messages still queued; join then waits
		// at most half a second for a decode in progress.
		decodeThread.quit();
		try {
			decodeThread.join(500L);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		// Removing the queued messages after the join drops any results the decode thread posted
		// while it was stopping.
		removeMessages(R.id.decode_succeeded);
		removeMessages(R.id.decode_failed);
		removeMessages(R.id.auto_focus);
		removeMessages(R.id.restart_preview);
	}

	private void restartPreviewAndDecode() {
		// The SUCCESS check keeps a stray restart from requesting a second frame while one is
		// already pending.
		if (state == State.SUCCESS) {
			state = State.PREVIEW;
			CameraManager.get().requestPreviewFrame(decodeHandler, R.id.decode);
			CameraManager.get().requestAutoFocus(this, R.id.auto_focus);
			activity.drawViewfinder();
		}
	}

	/**
	 * 在解码线程中解一帧，结果发回主线程
	 */
	private void decode(byte[] data, int width, int height) {
		Result rawResult = null;
		PlanarYUVLuminanceSource source = CameraManager.get()
				.buildLuminanceSource(data, width, height);
		if (source != null) {
			BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
			try {
				rawResult = multiFormatReader.decodeWithState(bitmap);
			} catch (ReaderException re) {
				// 这一帧里没有可识别的码
			} finally {
				// reset after each frame clears the state that decodeWithState keeps between
				// calls.
				multiFormatReader.reset();
			}
		}
		if (rawResult != null) {
			Message message = obtainMessage(R.id.decode_succeeded, rawResult);
			Bundle bundle = new Bundle();
			// A thumbnail of the cropped region goes back in the message's Bundle for
			// handleDecode.
			bundle.putParcelable(BARCODE_BITMAP, Bitmap.createBitmap(
					source.renderThumbnail(), 0, source.getThumbnailWidth(),
					source.getThumbnailWidth(), source.getThumbnailHeight(),
					Bitmap.Config.ARGB_8888));
			message.setData(bundle);
			message.sendToTarget();
		} else {
			obtainMessage(R.id.decode_failed).sendToTarget();
		}
	}

}
