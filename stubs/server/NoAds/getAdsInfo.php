{"AlertDialogShow": false, "MaxAds": 1, "AdsID_1": "com.example.first.ad"}
