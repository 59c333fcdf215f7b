{"AlertDialogShow": true, "MaxAds": 2, "AdsID_1": "com.example.first.ad", "AdsID_2": "com.example.second.ad"}
