package CaltaNix;

import java.util.Calendar;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;

public final class CaptureThread extends Thread {

    private final CaltaNixMidlet midlet;
    private volatile boolean running;
    private double bytesTransferred;
    private int countdown;
    private boolean uploadedThisInterval;
    private int triggerMinute; //the minute of the last interval trigger

    CaptureThread(CaltaNixMidlet midlet, int imageCount) {
        this.midlet = midlet;
        running = true;
        bytesTransferred = 0;
        countdown = 10; //initialize this to any value above 1
        uploadedThisInterval = false;

        countdown = 10;
    }

    //all the work happens here for capturing, analyzing, uploading etc
    public final void run() {
        Calendar calendar = null; //we'll be using this to generate date/time stamps
        int mday = 0;
        int mon = 1; //Calendar.MONTH is zero-based, so +1 gives the calendar month
        int year = 0;
        int hours = 0;
        int minutes = 0;
        int seconds = 0;
        midlet.getOutputBox().removeCommand(midlet.startCommand);
        midlet.getOutputBox().removeCommand(midlet.stopCommand);
        midlet.getOutputBox().removeCommand(midlet.settingsCommand);
        midlet.getOutputBox().addCommand(midlet.cancelCommand);
        midlet.getDisplay().setCurrent(midlet.getOutputBox());
        while (running) {
            calendar = Calendar.getInstance();
            year = calendar.get(Calendar.YEAR);
            mon = calendar.get(Calendar.MONTH) + 1;
            mday = calendar.get(Calendar.DAY_OF_MONTH);
            hours = calendar.get(Calendar.HOUR_OF_DAY);
            minutes = calendar.get(Calendar.MINUTE);
            seconds = calendar.get(Calendar.SECOND);

            String hourString = null;
            String minuteString = null;
            try {
                String yearString = Integer.toString(year);
                String monthString = "01";
                String dayString = "01";
                String secondString = "00";
                if (mon < 10) {
                    monthString = "0".concat(Integer.toString(mon));
                } else {
                    monthString = Integer.toString(mon);
                }

                if (mday < 10) {
                    dayString = "0".concat(Integer.toString(mday));
                } else {
                    dayString = Integer.toString(mday);
                }
                if (hours < 10) {
                    hourString = "0".concat(Integer.toString(hours));
                } else {
                    hourString = Integer.toString(hours);
                }
                if (minutes < 10) {
                    minuteString = "0".concat(Integer.toString(minutes));
                } else {
                    minuteString = Integer.toString(minutes);
                }
                if (seconds < 10) {
                    secondString = "0".concat(Integer.toString(seconds));
                } else {
                    secondString = Integer.toString(seconds);
                }
            } catch (SecurityException se) {
                midlet.showAlert("Security Error", se.getMessage(), midlet.getOutputBox());
            } catch (Exception calerr) {
                midlet.showAlert("General Calendar Error", calerr.getMessage(), midlet.getOutputBox());
            }

            if (midlet.getInterval() == 999) {
                while (running) {
                    //this is where all the heavy lifting goes on
                    countdown--;
                    captureAndDetect(countdown);
                    if (countdown == 0) {
                        countdown = 10;
                    }
                }
                midlet.setOutputMark(midlet.getOutputBox().append("Break in transmission..."));
                return;
            }
            try {
                if (minutes % midlet.getInterval() == 0 && uploadedThisInterval == false && midlet.getInterval() != 999) {
                    for (int u = 1; u <= midlet.getImageCount(); u++) {
                        midlet.setOutputMark(midlet.getOutputBox().append("Interval trigger. Uploading image_"
                                + u + " of " + midlet.getImageCount() + ".\nPlease wait...\nBytes transferred:" + bytesTransferred + "\n"));
                        midlet.uploadImage();
                        bytesTransferred += midlet.getImageData().length;
                        if (midlet.getOutputMark() > 0) {
                            midlet.getOutputBox().delete(midlet.getOutputMark());
                        }
                    }
                    uploadedThisInterval = true;
                    triggerMinute = minutes;
                }
            } catch (SecurityException se) {
                midlet.showAlert("Security Error at interval", se.getMessage(), midlet.getOutputBox());
            } catch (Exception ge) {
                midlet.showAlert("General Error at interval", ge.getMessage(), midlet.getOutputBox());
            }

            try {
                if (midlet.getMotionMode() != 0 && midlet.getInterval() != 999) {
                    captureAndDetect(countdown);
                }

            } catch (SecurityException se) {
                midlet.showAlert("Security Error at motion", se.getMessage(), midlet.getOutputBox());
            } catch (Exception ge) {
                midlet.showAlert("General Error at motion", ge.getMessage(), midlet.getOutputBox());
            }


            if (minutes != triggerMinute && midlet.getInterval() != 999) {
                //this makes uploadedThisInterval false again once the minute of the last interval trigger is over
                uploadedThisInterval = false;
            }

            if (midlet.getMotionMode() == 0) {
                //this refreshes the clock even when autocapture is disabled
                midlet.setOutputMark(midlet.getOutputBox().append(hourString + ":" + minuteString + "\n"));
                try {
                    Thread.sleep(3000);
                //adds a delay for us to see the clock if autocapture was disabled
                } catch (InterruptedException ie) {
                    midlet.showAlert("Interrupt exception", ie.getMessage(), midlet.getOutputBox());
                }

                if (midlet.getOutputMark() > 0) {
                    midlet.getOutputBox().delete(midlet.getOutputMark());
                }
            }
        }
    }

    private boolean captureAndDetect(int countdown) {
        //these strings will be used as post variables in the upload
        String username = midlet.getUsername();
        String deviceName = midlet.getDeviceName();
        String password = midlet.getPassword();
        int mark = 0;
        boolean detection = false;

        midlet.setPreviousMotionMode(midlet.getMotionMode());
        midlet.setMotionPercent(0);
        int numberOfDifferences = 0;
        int imgWidth = Integer.parseInt(midlet.getWidthText());
        int imgHeight = Integer.parseInt(midlet.getHeightText());
        int scanLength = Integer.parseInt(midlet.getWidthText());

        Calendar calendar = null; //we'll be using this to generate date/time stamps
        int mday = 0;
        int mon = 1; //Calendar.MONTH is zero-based, so +1 gives the calendar month
        int year = 0;
        int hour = 0;
        int minute = 0;
        int second = 0;
        calendar = Calendar.getInstance();
        year = calendar.get(Calendar.YEAR);
        mon = calendar.get(Calendar.MONTH) + 1;
        mday = calendar.get(Calendar.DAY_OF_MONTH);
        hour = calendar.get(Calendar.HOUR_OF_DAY);
        minute = calendar.get(Calendar.MINUTE);
        second = calendar.get(Calendar.SECOND);
        String yearString = Integer.toString(year);
        String monthString = "01";
        String dayString = "01";
        String hourString = "00";
        String minuteString = "00";
        String secondString = "00";
        if (mon < 10) {
            monthString = "0".concat(Integer.toString(mon));
        } else {
            monthString = Integer.toString(mon);
        }

        if (mday < 10) {
            dayString = "0".concat(Integer.toString(mday));
        } else {
            dayString = Integer.toString(mday);
        }
        if (hour < 10) {
            hourString = "0".concat(Integer.toString(hour));
        } else {
            hourString = Integer.toString(hour);
        }
        if (minute < 10) {
            minuteString = "0".concat(Integer.toString(minute));
        } else {
            minuteString = Integer.toString(minute);
        }
        if (second < 10) {
            secondString = "0".concat(Integer.toString(second));
        } else {
            secondString = Integer.toString(second);
        }
        //saves a bit of repetitive concatenation
        String date = yearString + monthString + dayString;
        String time = hourString + minuteString + secondString;
        //end of date/time generation

        //take a picture, store it in a byte array of imageData
        try {
            midlet.setImageData(midlet.getVideoControl().getSnapshot("encoding="
                    + midlet.getEncoding() + "&quality="
                    + midlet.getQuality()
                    + "&width=" + midlet.getWidthText()
                    + "&height=" + midlet.getHeightText()));//returns the still image grabbed from the camera as an array of bytes
            midlet.setCurrentImage(Image.createImage(midlet.getImageData(), 0, midlet.getImageData().length)); //creates an Image object from a byte array

        } catch (MediaException me) {
            midlet.showAlert("Media Error", me.getMessage(), midlet.getOutputBox());
            return false;
        } catch (SecurityException se) {
            midlet.showAlert("Security Error", se.getMessage(), midlet.getOutputBox());
            return false;
        } catch (Exception ge) {
            midlet.showAlert("General Capture Error", ge.getMessage(), midlet.getOutputBox());
            return false;
        }

        for (int i = 0; i < midlet.getCurrentRgb().length; i++) {
            //replace old rgb data with new rgb data
            midlet.getPreviousRgb()[i] = midlet.getCurrentRgb()[i];
        }
        try {
            midlet.getCurrentImage().getRGB(midlet.getCurrentRgb(), 0, scanLength, 0, 0, imgWidth, imgHeight);

        } catch (IndexOutOfBoundsException ioob) {
            midlet.showAlert("Index out of bounds", ioob.getMessage(), midlet.getOutputBox());
        } catch (IllegalArgumentException ile) {
            midlet.showAlert("Illegal argument", ile.getMessage(), midlet.getOutputBox());
        } catch (NullPointerException nullptr) {
            midlet.showAlert("Null pointer", nullptr.getMessage(), midlet.getOutputBox());
        } catch (Exception e) {
            midlet.showAlert("General RGB Error", e.getMessage(), midlet.getOutputBox());
        }

        //count the pixels that changed since the previous frame
        try {
            for (int i = 0; i < midlet.getCurrentRgb().length; i++) {

                //compare each pixel one by one
                if (midlet.getCurrentRgb()[i] - midlet.getPreviousRgb()[i] != 0) {
                    numberOfDifferences++; //update this for our reporting

                }

                midlet.setMotionPercent(numberOfDifferences * 100 / midlet.getCurrentRgb().length);
                if (midlet.getMotionPercent() > midlet.getMotionThreshold()) {
                    detection = true;
                }
            }
        } catch (Exception me) {
            midlet.showAlert("Motion Detect Error", me.getMessage(), midlet.getOutputBox());
        }

        if (midlet.getStatusMark() > 0) {
            midlet.getOutputBox().delete(midlet.getStatusMark());
        }


        if (midlet.getInterval() == 999) {
            midlet.setStatusMark(midlet.getOutputBox().append("Streaming..."
                    + "\n" + yearString + "-" + monthString + "-" + dayString + "  " + hourString + ":" + minuteString + "\nmotion:" + midlet.getMotionPercent() + "% vs " + midlet.getMotionThreshold() + "%\n\n"));
        } else {
            midlet.setStatusMark(midlet.getOutputBox().append("Autocapture mode."
                    + "\n" + yearString + "-" + monthString + "-" + dayString + "  " + hourString + ":" + minuteString + "\nmotion:" + midlet.getMotionPercent() + "% vs " + midlet.getMotionThreshold() + "%\n\n"));
        }


        //motion was detected or a capture was forced, so imageData gets uploaded
        if (detection == true || countdown == 0) {

            bytesTransferred += midlet.getImageData().length;
            mark = midlet.getOutputBox().append(">>>motion triggered."
                    + "\nBytes count:" + bytesTransferred + "\n\n");
            try {
                //configure and upload to a server
                MultipartUploader multiPart;

                //upload by multipart post to the hosted processing script
                Hashtable parameters = new Hashtable();//Create hash table
                parameters.put("username", username);//Put in a post parameter username and its value
                parameters.put("password", password);//Put in a post parameter password and its value
                parameters.put("device", deviceName);//put device value
                parameters.put("date", date);//Put in a post parameter data and its value
                parameters.put("time", time);//Put in a post parameter time and its value

                if ((midlet.getEncoding().compareTo("jpeg")) == 0) {
                    multiPart = new MultipartUploader(midlet.getUploadUrl() + username + "/UploadScript.php", parameters, "upload_field", date.concat(time.concat(".jpg")), "image/jpeg", midlet.getImageData());
                    //Send the request already
                    multiPart.send();
                } else if ((midlet.getEncoding().compareTo("png")) == 0) {
                    multiPart = new MultipartUploader(midlet.getUploadUrl() + username + "/UploadScript.php", parameters, "upload_field", date.concat(time.concat(".png")), "image/png", midlet.getImageData());
                    //Send the request already
                    multiPart.send();
                } else if ((midlet.getEncoding().compareTo("gif")) == 0) {
                    multiPart = new MultipartUploader(midlet.getUploadUrl() + username + "/UploadScript.php", parameters, "upload_field", date.concat(time.concat(".gif")), "image/gif", midlet.getImageData());
                    //Send the request already
                    multiPart.send();
                }

            } catch (Exception e) {
                midlet.showAlert("Upload Error", e.getMessage(), midlet.getOutputBox());
            }

        }
        if (mark > 0) {
            midlet.getOutputBox().delete(mark);
        }

        return true;
    }

    static void requestStop(CaptureThread thread) {
        thread.running = false;
    }
}
